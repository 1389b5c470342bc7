package com.tellatix.security.engine

/**
 * No range is checked here, so riskWeight is stored exactly as given.
 */
data class ApkIndicator(
    val id: String,
    val title: String,
    val description: String,
    val riskWeight: Int,
    val category: IndicatorCategory
)
