/*
 * Turns a RiskEvaluation into an AiExplanation built from fixed text. The verdict picks a pair of
 * explanation and recommendation strings, each evidence item becomes a bulleted line, and the risk
 * and confidence scores are formatted into a summary string. The wording depends only on the
 * verdict, so evaluations with the same verdict get the same explanation and recommendation.
 */
package com.tellatix.security.features

import com.tellatix.security.engine.RiskEvaluation
import com.tellatix.security.engine.ThreatVerdict

object SecurityAiExplainer {
    
    /**
     * Explains the threat verdict in plain English based on the risk evaluation evidence.
     */
    fun explainVerdict(
        appName: String,
        packageName: String,
        evaluation: RiskEvaluation
    ): AiExplanation {
        // Each evidence string gets a bullet prefix, so "Overlay permission" becomes "• Overlay
        // permission", and an empty evidence list gives an empty list.
        val evidenceList = evaluation.evidenceList.map { "• $it" }.toMutableList()
        
        // Each branch builds a Pair with `to`, which is destructured into the explanation and the
        // recommendation.
        val (explanationText, recommendation) = when (evaluation.verdict) {
            ThreatVerdict.CRITICAL -> {
                "TELLATIX detected confirmed critical threat indicators matching known Android malware families. This application poses an immediate risk of financial theft, data exfiltration, or device lock." to 
                "Uninstall the application immediately. Do not grant any requested permissions."
            }
            // Very high and high risk share one message, so the output does not tell them apart.
            ThreatVerdict.VERY_HIGH_RISK, ThreatVerdict.HIGH_RISK -> {
                "This application exhibits high-risk behaviors such as suspicious permission synergies (e.g. Accessibility abuse and Overlay capabilities) or matches aggressive Trojan dropper patterns." to 
                "Revoke sensitive permissions (Accessibility, Overlay, SMS) or consider removing the application if you do not strictly require it."
            }
            ThreatVerdict.SUSPICIOUS -> {
                "The application possesses elevated capabilities that could be misused, such as background SMS interception or dynamic class loading, but no confirmed malicious signatures were found." to 
                "Review the permissions granted to this application in device settings."
            }
            else -> {
                "No malicious signatures, suspicious overlay patterns, or dangerous permission abuses were detected for this application." to 
                "No user action required. The application appears safe."
            }
        }
        
        // The arguments are positional, so their order must match AiExplanation's constructor. For
        // example, riskScore 72 and confidence 85 give "Risk Score: 72/100 (Confidence: 85%)".
        return AiExplanation(
            explanationText,
            evidenceList,
            "Risk Score: ${evaluation.riskScore}/100 (Confidence: ${evaluation.confidenceScore}%)",
            recommendation
        )
    }
}
