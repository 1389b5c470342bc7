/*
 * Turns an app's package name, target SDK, permission list and installer into a list of risk
 * findings. evaluate is stateless and runs six independent checks in a fixed order. Each check
 * that matches appends one HeuristicFinding, so the result follows check order and holds between
 * zero and six entries. Several checks look at combinations of permissions rather than single
 * ones. Every finding carries fixed risk points and a severity string that callers can sum or
 * rank.
 */
package com.tellatix.security.engine

object HeuristicsEngine {

    /**
     * Evaluates standard security heuristics on application metadata.
     */
    fun evaluate(
        packageName: String,
        targetSdkVersion: Int,
        permissions: List<String>,
        installerPackageName: String?
    ): List<HeuristicFinding> {
        // Findings are collected in check order, and no deduplication is needed because each check
        // adds at most one entry.
        val findings = mutableListOf<HeuristicFinding>()
        // Converting to a set makes repeated permission entries harmless and turns each contains
        // call into a hash lookup.
        val permSet = permissions.toSet()

        val hasAccessibility = permSet.contains("android.permission.BIND_ACCESSIBILITY_SERVICE")
        val hasOverlay = permSet.contains("android.permission.SYSTEM_ALERT_WINDOW")
        // Either SMS permission alone is enough, so an app holding only READ_SMS still counts as
        // SMS-capable for the overlay combination check.
        val hasSms = permSet.contains("android.permission.RECEIVE_SMS") || permSet.contains("android.permission.READ_SMS")

        // 1. Automated Transfer System (ATS) Capability Synergy
        if (hasAccessibility && hasOverlay) {
            findings.add(
                HeuristicFinding(
                    indicatorId = "HEUR_001_ATS_SYNERGY",
                    title = "Automated Transfer / Overlay Injection Risk",
                    description = "Combines Accessibility Service with Overlay permission, enabling screen tampering and credential harvesting.",
                    riskPoints = 45,
                    severity = "CRITICAL"
                )
            )
        }

        // 2. SMS Interception & Overlay Synergy
        if (hasOverlay && hasSms) {
            findings.add(
                HeuristicFinding(
                    indicatorId = "HEUR_002_SMS_OVERLAY",
                    title = "2FA Interception & Overlay Synergy",
                    description = "Monitors SMS verification messages while possessing the capability to draw deceptive interface screens.",
                    riskPoints = 35,
                    severity = "HIGH"
                )
            )
        }

        // 3. Dropper Capability (Install Packages + Network Access)
        if (permSet.contains("android.permission.REQUEST_INSTALL_PACKAGES") && permSet.contains("android.permission.INTERNET")) {
            findings.add(
                HeuristicFinding(
                    indicatorId = "HEUR_003_DROPPER_CAPABILITY",
                    title = "Payload Dropper Mechanism",
                    description = "Possesses ability to download and prompt installation of secondary unknown application packages.",
                    riskPoints = 25,
                    severity = "MEDIUM"
                )
            )
        }

        // 4. Package Cloaking / Impersonation heuristics
        val suspiciousPrefixes = listOf("com.google.android.gms.patch", "com.android.system.service", "com.sec.android.update")
        // Matching is by case-sensitive prefix. Any package that starts with one of these strings
        // is flagged, even if a further segment is appended after it.
        if (suspiciousPrefixes.any { packageName.startsWith(it) }) {
            findings.add(
                HeuristicFinding(
                    indicatorId = "HEUR_004_PACKAGE_CLOAKING",
                    title = "Suspicious System Impersonation",
                    description = "Package name mimics official Google or Android system components to deceive users.",
                    riskPoints = 40,
                    severity = "HIGH"
                )
            )
        }

        // 5. Legacy Target SDK (< API 28)
        if (targetSdkVersion in 1..27) {
            // The range starts at 1, so a targetSdkVersion of 0 or below is not flagged. A value
            // of 27 is flagged; 28 and above are not.
            findings.add(
                HeuristicFinding(
                    indicatorId = "HEUR_005_LEGACY_TARGET_SDK",
                    title = "Outdated Target SDK",
                    description = "Targets legacy Android versions (API < 28) to evade contemporary privacy controls and background execution limits.",
                    riskPoints = 20,
                    severity = "MEDIUM"
                )
            )
        }

        // 6. Sideloaded Source
        if (installerPackageName == null || !listOf("com.android.vending", "com.google.android.feedback").contains(installerPackageName)) {
            // A null installer counts as sideloaded. So does any installer name other than the two
            // listed packages, compared exactly and case-sensitively.
            findings.add(
                HeuristicFinding(
                    indicatorId = "HEUR_006_SIDELOADED_APP",
                    title = "Sideloaded from Untrusted Source",
                    description = "Application was installed outside of official app store verification channels.",
                    riskPoints = 15,
                    severity = "LOW"
                )
            )
        }

        // An app that matches no check yields an empty list rather than null.
        return findings
    }
}
