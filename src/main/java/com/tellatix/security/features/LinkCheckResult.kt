package com.tellatix.security.features

/**
 * Result of checking one link: its domain, block verdict and risk score.
 */
data class LinkCheckResult(
    val url: String,
    val domain: String,
    val isBlocked: Boolean,
    val threatCategory: String,
    val riskScore: Int,
    val details: String
)
