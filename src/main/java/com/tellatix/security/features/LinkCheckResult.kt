package com.tellatix.security.features

/**
 * Result of checking one link: its domain, malicious verdict and confidence score.
 */
data class LinkCheckResult(
    val urlChecked: String,
    val domain: String,
    val isMalicious: Boolean,
    val threatType: String,
    val confidenceScore: Int,
    val reason: String
)
