package com.tellatix.security.engine

/**
 * percentage is stored, not derived, so it may disagree with itemsScanned/totalItems.
 */
data class ScanProgress(
    val currentStep: String,
    val itemsScanned: Int,
    val totalItems: Int,
    val percentage: Int,
    val threatsDetected: Int,
    val scannedApps: List<ScannedItem> = emptyList(),
    val detectedThreats: List<ScannedItem> = emptyList()
)
