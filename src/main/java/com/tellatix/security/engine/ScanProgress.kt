package com.tellatix.security.engine

/**
 * percent is stored, not derived, so it may disagree with itemsProcessed/totalItems.
 */
data class ScanProgress(
    val currentItemName: String,
    val itemsProcessed: Int,
    val totalItems: Int,
    val percent: Int,
    val threatsFound: Int,
    val scannedApps: List<ScannedItem> = emptyList(),
    val detectedThreats: List<ScannedItem> = emptyList()
)
