/*
 * Maps Android permission strings to user-facing explanations with a risk level. A fixed private
 * table covers nine permissions. explain returns the table entry for a known permission and builds
 * a SAFE default for anything else. analyzeAll applies explain to each element of a list. The
 * object holds no mutable state, so the two calls can be made in any order.
 */
package com.tellatix.security.engine

object PermissionAnalyzer {

    /**
     * Keys must equal each entry's permission field exactly, because lookups use the full,
     * case-sensitive name. Any permission missing here, such as INTERNET, falls back to the SAFE
     * default. BIND_ACCESSIBILITY_SERVICE is the only entry rated CRITICAL.
     */
    private val explanations = mapOf(
        "android.permission.BIND_ACCESSIBILITY_SERVICE" to PermissionExplanation(
            permission = "android.permission.BIND_ACCESSIBILITY_SERVICE",
            friendlyName = "Accessibility Service Access",
            description = "Allows the application to observe user actions, inspect screen contents, and interact with other apps.",
            risk = PermissionRisk.CRITICAL,
            whyRisky = "Commonly abused by banking trojans (ATS) to record keystrokes and perform unauthorized financial transactions."
        ),
        "android.permission.SYSTEM_ALERT_WINDOW" to PermissionExplanation(
            permission = "android.permission.SYSTEM_ALERT_WINDOW",
            friendlyName = "Display Over Other Apps",
            description = "Allows the application to draw overlay windows on top of any running application.",
            risk = PermissionRisk.HIGH,
            whyRisky = "Can be used to draw deceptive credential-stealing screens over banking or social media applications."
        ),
        "android.permission.RECEIVE_SMS" to PermissionExplanation(
            permission = "android.permission.RECEIVE_SMS",
            friendlyName = "Receive SMS Messages",
            description = "Allows the app to monitor incoming SMS messages.",
            risk = PermissionRisk.HIGH,
            whyRisky = "May be used to intercept two-factor authentication (2FA) codes and one-time passwords (OTP)."
        ),
        "android.permission.READ_SMS" to PermissionExplanation(
            permission = "android.permission.READ_SMS",
            friendlyName = "Read SMS Messages",
            description = "Allows the app to read stored SMS text messages.",
            risk = PermissionRisk.HIGH,
            whyRisky = "Allows exfiltration of private personal communications and verification codes."
        ),
        "android.permission.READ_CONTACTS" to PermissionExplanation(
            permission = "android.permission.READ_CONTACTS",
            friendlyName = "Read Contacts",
            description = "Allows the app to access the user's contacts database.",
            risk = PermissionRisk.MODERATE,
            whyRisky = "Used by SMS worms and info-stealers to spread malware to friends and family."
        ),
        "android.permission.ACCESS_FINE_LOCATION" to PermissionExplanation(
            permission = "android.permission.ACCESS_FINE_LOCATION",
            friendlyName = "Precise GPS Location",
            description = "Allows the app to determine exact device geographical coordinates.",
            risk = PermissionRisk.MODERATE,
            whyRisky = "Can be abused by spyware for continuous physical surveillance."
        ),
        "android.permission.RECORD_AUDIO" to PermissionExplanation(
            permission = "android.permission.RECORD_AUDIO",
            friendlyName = "Record Microphone Audio",
            description = "Allows the app to record audio from the microphone.",
            risk = PermissionRisk.HIGH,
            whyRisky = "Can be used covertly by spyware to listen in on private conversations."
        ),
        "android.permission.CAMERA" to PermissionExplanation(
            permission = "android.permission.CAMERA",
            friendlyName = "Take Pictures & Video",
            description = "Allows the app to take photos and record video using the device cameras.",
            risk = PermissionRisk.MODERATE,
            whyRisky = "Legitimate for photo apps, but suspicious if requested by utilities or calculators."
        ),
        "android.permission.REQUEST_INSTALL_PACKAGES" to PermissionExplanation(
            permission = "android.permission.REQUEST_INSTALL_PACKAGES",
            friendlyName = "Install Unknown Apps",
            description = "Allows the app to initiate the installation of external APK packages.",
            risk = PermissionRisk.HIGH,
            whyRisky = "Used by malware droppers to install second-stage payloads without Google Play vetting."
        )
    )

    /**
     * Returns the table entry when one exists. Otherwise it builds an explanation whose friendly
     * name is the text after the last dot, so android.permission.INTERNET becomes INTERNET; a
     * string with no dot is used whole. Unknown permissions are always rated SAFE, so a risky
     * permission needs its own table entry to be rated higher.
     */
    fun explain(permission: String): PermissionExplanation {
        return explanations[permission] ?: PermissionExplanation(
            permission = permission,
            friendlyName = permission.substringAfterLast("."),
            description = "Standard Android application permission.",
            risk = PermissionRisk.SAFE,
            whyRisky = "Standard operation permission."
        )
    }

    /**
     * Output keeps the input's order and length, one explanation per element including repeats. An
     * empty list gives an empty list.
     */
    fun analyzeAll(permissions: List<String>): List<PermissionExplanation> {
        return permissions.map { explain(it) }
    }
}
