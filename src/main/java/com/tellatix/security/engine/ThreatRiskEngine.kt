/*
 * Turns one RiskEvidencePackage into a ThreatVerdictReport through a fixed sequence of rules. A
 * non-benign hash match returns at once as MALICIOUS. Otherwise, YARA matches, heuristic
 * indicators, permissions and malicious domains raise a running severity score. System-app and
 * installer rules then lower or nudge that score, and thresholds map it to a verdict and
 * explanation. Each rule appends readable evidence lines, and the object keeps no state between
 * calls.
 */
package com.tellatix.security.engine

// ── Deterministic Multi-Factor Threat Risk Engine ───────────────────────────

object ThreatRiskEngine {

    /**
     * Rule order matters: later rules cap, raise or shift the score that earlier rules produced.
     */
    fun evaluate(evidence: RiskEvidencePackage): ThreatVerdictReport {
        val evidenceList = mutableListOf<String>()
        var currentSeverityScore = 0
        // Starts at 50 and only ever rises through maxOf, fed by hash or YARA confidence alone.
        var maxConfidence = 50
        var hardOverrideTitle: String? = null
        var hardOverrideCategory: String? = null

        // Rule 1: Verified hash matches override all other rules
        if (evidence.hashMatch != null && !evidence.hashMatch.isBenign) {
            hardOverrideTitle = evidence.hashMatch.threatName
            hardOverrideCategory = evidence.hashMatch.threatFamily
            currentSeverityScore = 100
            // Floors confidence at 95: a feed confidence of 80 yields 95, and 99 stays 99.
            maxConfidence = maxOf(95, evidence.hashMatch.confidence)
            evidenceList += "Confirmed Threat Intelligence Hash Match: ${evidence.hashMatch.threatName} [Family: ${evidence.hashMatch.threatFamily}, Severity: ${evidence.hashMatch.severity}]"
            evidenceList += "Source: ${evidence.hashMatch.source}"
            // Returning here skips every later rule, so neither system status nor a Play installer
            // can soften a confirmed hash match; only this path sets isHardOverride true.
            return ThreatVerdictReport(
                verdict = SecurityVerdict.MALICIOUS,
                severityScore = currentSeverityScore,
                confidence = maxConfidence,
                primaryThreatTitle = hardOverrideTitle,
                threatCategory = hardOverrideCategory,
                isHardOverride = true,
                evidenceList = evidenceList,
                explanation = "Direct cryptographic hash match with verified mobile threat signature in threat intelligence database."
            )
        }

        // Rule 2: YARA Matches (Critical Weight)
        if (evidence.yaraMatches.isNotEmpty()) {
            for (yara in evidence.yaraMatches) {
                evidenceList += "YARA Signature Match: ${yara.ruleName} (${yara.severity}) — Matched [${yara.matchedStrings.joinToString(", ")}]"
                // Matches exact, case-sensitive strings, so any other value, "critical" included,
                // weighs 25.
                val yaraWeight = when (yara.severity) {
                    "CRITICAL" -> 85
                    "HIGH" -> 65
                    "MEDIUM" -> 45
                    else -> 25
                }
                // Takes the maximum rather than a sum, so two HIGH rules give 65, not 130.
                currentSeverityScore = maxOf(currentSeverityScore, yaraWeight)
                maxConfidence = maxOf(maxConfidence, yara.confidence)
                // The first rule in list order supplies the title, and its severity string becomes
                // the category.
                if (hardOverrideTitle == null) {
                    hardOverrideTitle = yara.ruleName
                    hardOverrideCategory = yara.severity
                }
            }
        }

        // Rule 3: Heuristic Features & Dangerous Permissions
        val apkMeta = evidence.apkMetaData
        if (apkMeta != null) {
            // Aggregate heuristics
            if (apkMeta.suspiciousIndicators.isNotEmpty()) {
                // Each indicator adds five times its severity: severities 3 and 4 give 35.
                val heuristicWeight = apkMeta.suspiciousIndicators.sumOf { it.severity * 5 }
                // Adds to the YARA score but caps at 90: 65 plus 35 yields 90.
                currentSeverityScore = minOf(90, currentSeverityScore + heuristicWeight)
                for (ind in apkMeta.suspiciousIndicators) {
                    evidenceList += "Suspicious Indicator: ${ind.title} — ${ind.description}"
                }
            }

            // Excessive Permissions
            if (apkMeta.sensitivePermissions.size >= 4) {
                // Applied after the cap above, so a 90 becomes 105 here.
                currentSeverityScore += 15
                evidenceList += "Elevated Permission Footprint: requests ${apkMeta.sensitivePermissions.size} high-privilege Android permissions"
            }
        }

        // Rule 4: Embedded Threat Domains
        if (evidence.phishingMatches.isNotEmpty()) {
            // Only PHISHING or MALICIOUS verdicts count; any other domain adds neither score nor
            // evidence.
            val maliciousDomains = evidence.phishingMatches.filter {
                it.verdict == PhishingVerdict.PHISHING || it.verdict == PhishingVerdict.MALICIOUS
            }
            if (maliciousDomains.isNotEmpty()) {
                // Sets a floor of 85, however many domains match.
                currentSeverityScore = maxOf(currentSeverityScore, 85)
                for (dom in maliciousDomains) {
                    // Shows only the first evidence string, or empty text when there is none.
                    evidenceList += "Embedded Threat Domain/URL: ${dom.domain} (${dom.verdict}) — ${dom.evidence.firstOrNull() ?: ""}"
                }
            }
        }

        // Rule 5: System-Signed Packages Deweighting
        if (evidence.isSystemApp && evidence.yaraMatches.isEmpty()) {
            // Overrides heuristics, permissions and domains for system apps, but any YARA match
            // leaves the score untouched.
            currentSeverityScore = minOf(currentSeverityScore, 10)
            evidenceList += "System-Signed Package: Privileged OS component (Heuristic risk suppressed)"
        }

        // Rule 6: Official Play Source Deweighting / Unknown Scanned Source Penalties
        if (evidence.installerPackage?.startsWith("com.android.vending") == true) {
            // The else-if means at most one installer adjustment applies; subtraction floors at 0,
            // so 5 becomes 0.
            currentSeverityScore = maxOf(0, currentSeverityScore - 10)
        } else if (!evidence.isSystemApp && evidence.installerPackage == null) {
            // Sideloaded without store
            currentSeverityScore += 5
            // Applies only when the installer is null; a non-null installer other than Play gets
            // no change.
            evidenceList += "Sideloaded Installation: Application was installed outside verified package stores"
        }

        // Compute Final Security Verdict
        val finalVerdict = when {
            // Thresholds are checked top-down: 85 gives HIGH_RISK, and 60 gives SUSPICIOUS.
            currentSeverityScore >= 80 -> SecurityVerdict.HIGH_RISK
            currentSeverityScore >= 50 -> SecurityVerdict.SUSPICIOUS
            currentSeverityScore >= 25 -> SecurityVerdict.LOW_RISK
            // A score of 0 counts as SAFE only with system status or APK metadata; a
            // Play-installed app with neither falls to UNKNOWN.
            currentSeverityScore == 0 && (evidence.isSystemApp || apkMeta != null) -> SecurityVerdict.SAFE
            currentSeverityScore < 25 && currentSeverityScore > 0 -> SecurityVerdict.SAFE
            else -> SecurityVerdict.UNKNOWN
        }

        // As an expression with no else, this when must name every SecurityVerdict constant.
        val explanation = when (finalVerdict) {
            SecurityVerdict.MALICIOUS -> "Confirmed malicious file with verified threat match."
            SecurityVerdict.HIGH_RISK -> "Critical security indicators identified. High probability of malicious intent or severe vulnerability."
            SecurityVerdict.SUSPICIOUS -> "Suspicious behavioral traits or dual-use capabilities detected. Review permissions and application source."
            SecurityVerdict.LOW_RISK -> "Minor non-standard indicators observed, but no confirmed malicious patterns detected."
            SecurityVerdict.SAFE -> "No security threats or suspicious indicators found. Behavior conforms to standard Android guidelines."
            SecurityVerdict.UNKNOWN -> "Insufficient static evidence or inaccessible package to generate a definitive verdict."
        }

        // An empty evidence list is replaced by a single clean-scan line, so the report never
        // carries an empty list.
        return ThreatVerdictReport(
            verdict = finalVerdict,
            severityScore = currentSeverityScore,
            confidence = maxConfidence,
            primaryThreatTitle = hardOverrideTitle,
            threatCategory = hardOverrideCategory,
            isHardOverride = false,
            evidenceList = if (evidenceList.isEmpty()) listOf("Clean scan: No threat signatures, YARA matches, or malicious indicators found") else evidenceList,
            explanation = explanation
        )
    }
}
