/*
 * Room entity holding one scan's type, counts, risk score and time.
 */
package com.tellatix.security.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room replaces id 0 with a generated key on insert.
 */
@Entity(tableName = "scan_history")
data class ScanHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val scanType: String,
    val itemsScanned: Int,
    val threatsFound: Int,
    val riskScore: Int,
    val timestamp: Long = System.currentTimeMillis()
)
