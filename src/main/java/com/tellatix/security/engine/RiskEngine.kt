/*
 * Combines a hash match, YARA matches, heuristic findings and a system-app flag into one
 * RiskEvaluation. calculate runs fixed steps in order. Hash and YARA results raise score and
 * confidence as floors via maxOf. Heuristic points are then added at 60% under a cap of 95, and
 * system apps with no hash or YARA hits are capped at 15. The final score passes through two
 * separate threshold ladders to give a ThreatVerdict and a SecurityVerdict, plus an explanation
 * and an isMalicious flag.
 */
package com.tellatix.security.engine

object RiskEngine {

    data class RiskInput(
        val isHashMatched: Boolean = false,
        val hashThreatName: String? = null,
        val hashThreatFamily: String? = null,
        val hashConfidence: Int = 90,
        val yaraMatches: List<YaraMatch> = emptyList(),
        val heuristicFindings: List<HeuristicFinding> = emptyList(),
        val isSystemApp: Boolean = false
    )

    fun calculate(input: RiskInput): RiskEvaluation {
        var score = 0
        /**
         * Confidence starts at 50 and only ever rises, since each step that touches it combines it
         * with maxOf.
         */
        var confidence = 50
        
        val evidence = mutableListOf<String>()

        // Step 1: 1:1 Hash Match (Primary Indicator)
        if (input.isHashMatched) {
            score = maxOf(score, 98)
            confidence = maxOf(confidence, input.hashConfidence)
            evidence.add("Known Malicious SHA-256 Hash Match (${input.hashThreatFamily})")
        }

        // Step 2: YARA Signatures
        for (match in input.yaraMatches) {
            evidence.add("YARA Signature Match: ${match.ruleName} (${match.severity})")
            // Severity is compared as exact strings, so any other value, including different
            // casing such as "critical", scores 25.
            val ruleScore = when (match.severity) {
                "CRITICAL" -> 85
                "HIGH" -> 65
                "MEDIUM" -> 45
                else -> 25
            }
            score = maxOf(score, ruleScore)
            confidence = maxOf(confidence, match.confidence)
        }

        // Step 3: Behavioral Heuristics
        if (input.heuristicFindings.isNotEmpty()) {
            // Accumulate risk, weighting heuristics at 60% and capping the total at 95
            val heuristicScore = input.heuristicFindings.sumOf { it.riskPoints }
            // For example, a HIGH YARA match (65) plus findings worth 30 points gives 65 + (30 *
            // 0.6) = 65 + 18 = 83.
            score = minOf(95, score + (heuristicScore * 0.6).toInt())
            for (finding in input.heuristicFindings) {
                evidence.add("Heuristic Indicator: ${finding.title}")
            }
        }

        // Step 4: System-signed Suppression
        if (input.isSystemApp && !input.isHashMatched && input.yaraMatches.isEmpty()) {
            // Capping at 15 keeps the score below the 20 threshold, so such apps always end as
            // SAFE on both verdict scales.
            score = minOf(score, 15)
            evidence.add("System-Signed Package (Risk Suppressed)")
        }

        // Step 5: Determine Status & Verdict (low_risk threshold is 20)
        val verdict = when {
            score >= 95 -> ThreatVerdict.CRITICAL
            score >= 80 -> ThreatVerdict.VERY_HIGH_RISK
            score >= 60 -> ThreatVerdict.HIGH_RISK
            score >= 40 -> ThreatVerdict.SUSPICIOUS
            score >= 20 -> ThreatVerdict.LOW_RISK
            else -> ThreatVerdict.SAFE
        }

        /**
         * A hash match forces MALICIOUS regardless of score. Otherwise the thresholds differ from
         * the ThreatVerdict ladder, so a score of 45 yields ThreatVerdict.SUSPICIOUS but
         * SecurityVerdict.LOW_RISK.
         */
        val securityVerdict = when {
            input.isHashMatched -> SecurityVerdict.MALICIOUS
            score >= 80 -> SecurityVerdict.HIGH_RISK
            score >= 50 -> SecurityVerdict.SUSPICIOUS
            score >= 20 -> SecurityVerdict.LOW_RISK
            else -> SecurityVerdict.SAFE
        }

        /**
         * The UNKNOWN branch keeps the when exhaustive; calculate itself never produces UNKNOWN.
         */
        val explanation = when (securityVerdict) {
            SecurityVerdict.MALICIOUS -> "Direct cryptographic hash match with verified mobile threat signature in threat intelligence database."
            SecurityVerdict.HIGH_RISK -> "Critical security indicators identified. High probability of malicious intent."
            SecurityVerdict.SUSPICIOUS -> "Suspicious behavioral traits or high-privilege permissions detected."
            SecurityVerdict.LOW_RISK -> "Minor non-standard indicators observed, but no confirmed malicious patterns detected."
            SecurityVerdict.SAFE -> "No security threats or suspicious indicators found."
            SecurityVerdict.UNKNOWN -> "Insufficient static evidence."
        }

        val isMalicious = score >= 60 || input.isHashMatched

        /**
         * When no hash details are given, the name and family fall back to the first YARA match,
         * with that match's severity used as the family.
         */
        return RiskEvaluation(
            riskScore = score,
            confidenceScore = confidence,
            verdict = verdict,
            isMalicious = isMalicious,
            primaryThreatName = input.hashThreatName ?: input.yaraMatches.firstOrNull()?.ruleName,
            threatFamily = input.hashThreatFamily ?: input.yaraMatches.firstOrNull()?.severity,
            evidenceList = evidence,
            explanation = explanation,
            securityVerdict = securityVerdict
        )
    }
}
