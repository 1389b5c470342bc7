package com.tellatix.security.engine

/**
 * When built by ThreatRiskEngine, confidence is at least 50 and isHardOverride marks the
 * hash-match return.
 */
data class ThreatVerdictReport(
    val verdict: SecurityVerdict,
    val severityScore: Int,
    val confidence: Int,
    val primaryThreatTitle: String?,
    val threatCategory: String?,
    val isHardOverride: Boolean, // true for a confirmed threat intelligence hash match
    val evidenceList: List<String>,
    val explanation: String
)
