/*
 * Room entity for the threat_urls table, keyed by the full URL, with its domain kept as a separate
 * column; updatedAt defaults to construction time.
 */
package com.tellatix.security.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "threat_urls")
data class ThreatUrlEntity(
    @PrimaryKey val url: String,
    val domain: String,
    val threatType: String,
    val severity: String,
    val confidence: Int = 90,
    val description: String,
    val source: String = "URLHAUS_OPEN_FEED",
    val isActive: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
