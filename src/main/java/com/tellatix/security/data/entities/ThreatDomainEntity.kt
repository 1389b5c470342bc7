/*
 * Room entity for the threat_domains table, with one row per domain string; confidence defaults to
 * 90 and updatedAt to construction time.
 */
package com.tellatix.security.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "threat_domains")
data class ThreatDomainEntity(
    @PrimaryKey val domain: String,
    val threatType: String,
    val severity: String,
    val confidence: Int = 90,
    val description: String,
    val source: String = "COMMUNITY_DNS_INTEL",
    val isActive: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
