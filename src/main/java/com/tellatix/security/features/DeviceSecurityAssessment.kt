/*
 * Snapshot built by DeviceSecurityCenter.evaluatePosture, pairing each raw posture check with the
 * derived 0–100 score.
 */
package com.tellatix.security.features

data class DeviceSecurityAssessment(
    val androidVersion: String,
    val securityPatch: String,
    val isPatchRecent: Boolean,
    val isScreenLockEnabled: Boolean,
    val isDeveloperOptionsEnabled: Boolean,
    val isUsbDebuggingEnabled: Boolean,
    val integrityVerdict: String,
    val securityScore: Int
)
