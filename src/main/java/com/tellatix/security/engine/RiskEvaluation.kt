/*
 * Carries the result of RiskEngine.calculate: numeric risk and confidence, both verdict scales,
 * evidence strings and optional threat naming.
 */
package com.tellatix.security.engine

data class RiskEvaluation(
    val riskScore: Int,
    val confidenceScore: Int,
    val verdict: ThreatVerdict,
    val isMalicious: Boolean,
    val primaryThreatName: String?,
    val threatFamily: String?,
    val evidenceList: List<String>,
    val explanation: String = "",
    val securityVerdict: SecurityVerdict = SecurityVerdict.SAFE
)
