/*
 * Audits installed apps on the IO dispatcher. It picks the non-system packages, or, when none are
 * visible, every package except core framework ones. It reads each app's requested permissions and
 * declared services and sorts app labels into six sensitive-access lists. From those lists it
 * derives a penalty score clamped to 15..100 and builds a PrivacyReport. The report is cached on
 * the instance and returned by later calls unless forceRefresh is true.
 */
package com.tellatix.security.features

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ===============================================================================
 * TELLATIX PRIVACY & ANTI-SPYWARE CENTER
 * Audits mobile app privacy permissions on-device to check for camera, microphone,
 * location, SMS, overlay, and accessibility leakages, calculating a unified Privacy Score.
 * ===============================================================================
 */
class PrivacyCenter(private val context: Context) {

    /**
     * Written only after a full scan completes and read at the start of every call.
     */
    private var cachedReport: PrivacyReport? = null

    /**
     * Scans installed packages and analyzes their manifest permissions on-device.
     */
    suspend fun auditPrivacy(forceRefresh: Boolean = false): PrivacyReport = withContext(Dispatchers.IO) {
        val existing = cachedReport
        if (!forceRefresh && existing != null) {
            return@withContext existing
        }

        val pm = context.packageManager
        // If listing fails, both filters below yield nothing, every list stays empty and the score
        // stays 100.
        val installedApps = try {
            pm.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            emptyList()
        }

        val cameraApps = mutableListOf<String>()
        val micApps = mutableListOf<String>()
        val locationApps = mutableListOf<String>()
        val smsApps = mutableListOf<String>()
        val accessibilityApps = mutableListOf<String>()
        val overlayApps = mutableListOf<String>()

        // Filter out core system packages to focus on user-installed applications
        val targetApps = installedApps.filter {
            (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0
        }.ifEmpty {
            // Fallback to every package except the core framework ones if no user apps are visible
            installedApps.filter { it.packageName != "android" && !it.packageName.startsWith("com.android.internal") }
        }

        for (appInfo in targetApps) {
            // A label is not unique, so two apps with the same name appear twice in a list and
            // both count toward the score.
            val appName = try {
                pm.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                appInfo.packageName
            }

            // An accessibility service is declared with the bind permission protecting it; the
            // app does not request that permission.
            var providesAccessibility = false
            // An unreadable package lands in no list, because providesAccessibility is set only
            // after getPackageInfo succeeds.
            val permissions = try {
                val pkgInfo = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES)
                providesAccessibility = pkgInfo.services?.any { it.permission == Manifest.permission.BIND_ACCESSIBILITY_SERVICE } == true
                pkgInfo.requestedPermissions?.toSet() ?: emptySet()
            } catch (e: Exception) {
                emptySet()
            }

            // These checks test declared requests, not whether the permission is granted.
            if (permissions.contains(Manifest.permission.CAMERA)) cameraApps.add(appName)
            if (permissions.contains(Manifest.permission.RECORD_AUDIO)) micApps.add(appName)
            // An app asking for both fine and coarse location is still added once, and the same
            // holds for the three SMS permissions below.
            if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) || permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) locationApps.add(appName)
            if (permissions.contains(Manifest.permission.RECEIVE_SMS) || permissions.contains(Manifest.permission.READ_SMS) || permissions.contains(Manifest.permission.SEND_SMS)) smsApps.add(appName)
            if (providesAccessibility) accessibilityApps.add(appName)
            if (permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) overlayApps.add(appName)
        }

        // Privacy Score calculation algorithm
        // Starts at 100, penalized by the number of apps requesting sensitive permissions
        var score = 100
        // Example: 1 accessibility, 2 overlay, 1 SMS, 5 mic and 7 location apps give 100 - 12 - 16
        // - 6 - 8 - 4 = 54. Camera access never lowers the score.
        if (accessibilityApps.isNotEmpty()) score -= (accessibilityApps.size * 12)
        if (overlayApps.isNotEmpty()) score -= (overlayApps.size * 8)
        if (smsApps.isNotEmpty()) score -= (smsApps.size * 6)
        // The first 3 microphone apps and the first 5 location apps cost nothing.
        if (micApps.size > 3) score -= ((micApps.size - 3) * 4)
        if (locationApps.size > 5) score -= ((locationApps.size - 5) * 2)
        
        // Example: 10 accessibility apps give 100 - 120 = -20, which is raised to 15, so a report
        // never scores below 15.
        val finalScore = score.coerceIn(15, 100)

        // The mic and location levels turn HIGH at the same counts where they begin to cost
        // points; camera's HIGH above 5 apps affects only the label.
        val finalReport = PrivacyReport(
            cameraAccess = PrivacySensorAudit("Camera", cameraApps.size, cameraApps, if (cameraApps.size > 5) "HIGH" else "MODERATE"),
            micAccess = PrivacySensorAudit("Microphone", micApps.size, micApps, if (micApps.size > 3) "HIGH" else "MODERATE"),
            locationAccess = PrivacySensorAudit("Location", locationApps.size, locationApps, if (locationApps.size > 5) "HIGH" else "MODERATE"),
            smsAccess = PrivacySensorAudit("SMS & OTP", smsApps.size, smsApps, if (smsApps.isNotEmpty()) "CRITICAL" else "LOW"),
            accessibilityAccess = PrivacySensorAudit("Accessibility", accessibilityApps.size, accessibilityApps, if (accessibilityApps.isEmpty()) "SAFE" else "CRITICAL"),
            overlayAccess = PrivacySensorAudit("Screen Overlay", overlayApps.size, overlayApps, if (overlayApps.isNotEmpty()) "HIGH" else "SAFE"),
            privacyScore = finalScore
        )

        // Even an empty scan is cached and returned until forceRefresh is passed.
        cachedReport = finalReport
        return@withContext finalReport
    }
}
