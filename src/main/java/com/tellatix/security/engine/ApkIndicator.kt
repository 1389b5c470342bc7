package com.tellatix.security.engine

/**
 * No range is checked here, so severity is stored exactly as given.
 */
data class ApkIndicator(
    val ruleId: String,
    val title: String,
    val description: String,
    val severity: Int,
    val category: IndicatorCategory
)
