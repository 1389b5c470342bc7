/*
 * Holds six per-category app audits and an overall privacy score, which PrivacyCenter clamps to
 * 15..100.
 */
package com.tellatix.security.features

data class PrivacyReport(
    val cameraAccess: PrivacySensorAudit,
    val micAccess: PrivacySensorAudit,
    val locationAccess: PrivacySensorAudit,
    val smsAccess: PrivacySensorAudit,
    val accessibilityAccess: PrivacySensorAudit,
    val overlayAccess: PrivacySensorAudit,
    val privacyScore: Int // 0 to 100
)
