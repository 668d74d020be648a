package com.talsatro.perfectgym.util

import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.DynamicFeature

/** Names match ignoring case and underscores (PERFECT_SCORE = perfectScore). */
fun List<DbFeatureSetting>.enabled(feature: DynamicFeature): Boolean =
    any { it.isEnabled && it.name.replace("_", "").equals(feature.name.replace("_", ""), ignoreCase = true) }
