/*
 * Holds one SHA-256 hash's reputation: threat name, family and confidence.
 */
package com.tellatix.security.engine

data class ThreatHashReputationResult(
    val sha256: String,
    val threatName: String,
    val threatFamily: String,
    val confidence: Int
)
