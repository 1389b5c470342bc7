/*
 * Room entity for the threat_hashes table, keyed by the SHA-256 string with an optional SHA-1;
 * rows default to non-benign, confidence 90 and signature version 1.
 */
package com.tellatix.security.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "threat_hashes")
data class ThreatHashEntity(
    @PrimaryKey val sha256: String,
    val sha1: String? = null,
    val threatFamily: String,
    val severity: String,
    val threatName: String,
    val description: String,
    val confidence: Int = 90,
    val isBenign: Boolean = false,
    val source: String = "TELLATIX_SECURITY_INTEL",
    val signatureVersion: Long = 1,
)
