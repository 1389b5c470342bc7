/*
 * Bundles the evidence gathered about one item: its SHA-256, any threat-hash match, YARA and
 * phishing hits, APK metadata and install origin.
 */
package com.tellatix.security.engine

import com.tellatix.security.data.entities.ThreatHashEntity

data class RiskEvidencePackage(
    val sha256: String = "",
    val hashMatch: ThreatHashEntity? = null,
    val yaraMatches: List<YaraScanMatch> = emptyList(),
    val apkMetaData: ApkMetadata? = null,
    val phishingMatches: List<PhishingEvaluation> = emptyList(),
    val isSystemApp: Boolean = false,
    val playIntegrityVerdict: String = "VERIFIED",
    val installerPackage: String? = null
)
