package com.tellatix.security.data.entities

/**
 * updatedAt is set at construction; copy() keeps the earlier timestamp unless overridden.
 */
data class ThreatDomainEntity(
    val domain: String,
    val threatType: String,
    val severity: String,
    val confidence: Int = 90,
    val description: String,
    val source: String = "COMMUNITY_DNS_INTEL",
    val isActive: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
