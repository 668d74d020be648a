package com.talsatro.perfectgym.util

import com.talsatro.perfectgym.data.*

/** Names match ignoring case and underscores (PERFECT_SCORE = perfectScore). */
fun List<DbFeatureSetting>.enabled(feature: DynamicFeature): Boolean =
    any { it.isEnabled && it.name.replace("_", "").equals(feature.name.replace("_", ""), ignoreCase = true) }
