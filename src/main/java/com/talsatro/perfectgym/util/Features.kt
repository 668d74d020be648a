package com.talsatro.perfectgym.util

import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.DynamicFeature

/** Whether the feature is switched on; names match ignoring case and underscores (PERFECT_SCORE = perfectScore). */
fun List<DbFeatureSetting>.enabled(feature: DynamicFeature): Boolean {
    val key = feature.name.replace("_", "")
    return any { it.isEnabled && it.name.replace("_", "").equals(key, ignoreCase = true) }
}
