/*
 * Holds one domain's reputation: the threat type found and its confidence.
 */
package com.tellatix.security.engine

data class ThreatDomainReputationResult(
    val domain: String,
    val threatType: String,
    val confidence: Int
)
