package com.tellatix.security.data.entities

/**
 * id defaults to 0; timestamp defaults to construction time in epoch milliseconds.
 */
data class ScanHistoryEntity(
    val id: Long = 0,
    val scanType: String,
    val itemsScanned: Int,
    val threatsFound: Int,
    val riskScore: Int,
    val timestamp: Long = System.currentTimeMillis()
)
