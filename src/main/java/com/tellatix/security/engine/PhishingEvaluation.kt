/*
 * Result of one evaluateUrl call, with capped scores and evidence.
 */
package com.tellatix.security.engine

data class PhishingEvaluation(
    val url: String,
    val domain: String,
    val verdict: PhishingVerdict,
    val confidence: Int,
    val riskScore: Int,
    val evidence: List<String>
)
