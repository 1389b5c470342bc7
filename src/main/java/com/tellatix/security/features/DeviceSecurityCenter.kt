/*
 * Gathers the Android version, security patch level, screen-lock state, developer and
 * USB-debugging settings, and an integrity report, then folds them into a score from 0 to 100
 * returned in a DeviceSecurityAssessment. The integrity step is delegated to IntegrityValidator,
 * whose report supplies the verdict text and the root-indicator flag used in scoring.
 */
package com.tellatix.security.features

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.tellatix.security.core.IntegrityValidator
import kotlin.math.max

class DeviceSecurityCenter(private val context: Context) {

    /**
     * Created once per instance and reused on every evaluatePosture call.
     */
    private val integrityValidator = IntegrityValidator(context)

    /**
     * Comprehensively audits system configuration, lock states, and patch levels.
     */
    fun evaluatePosture(): DeviceSecurityAssessment {
        val patch = Build.VERSION.SECURITY_PATCH ?: "Unknown"
        // A patch counts as recent only if its string starts with one of three year prefixes, so
        // "2023-12-05" or "Unknown" counts as old and costs 15 points.
        val isPatchRecent = patch.startsWith("2024") || patch.startsWith("2025") || patch.startsWith("2026")

        // Screen Lock Check
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A missing KeyguardManager is treated as having no secure lock.
        val isScreenLockEnabled = keyguardManager?.isDeviceSecure ?: false

        // Developer Options Check
        val isDeveloperOptionsEnabled = try {
            // If the setting cannot be read, it is treated as off; this flag is reported but never
            // changes the score.
            Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
        } catch (e: Exception) {
            false
        }

        // USB Debugging Check
        val isUsbDebuggingEnabled = try {
            // If the setting cannot be read, it is treated as off, which avoids the 10-point
            // deduction.
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0
        } catch (e: Exception) {
            false
        }

        // Root & Integrity Assessment
        val integrityReport = integrityValidator.assessDeviceIntegrity()

        // Calculate Security Score (out of 100)
        var score = 100
        // Deductions add up: an old patch with USB debugging on, a lock set and no root indicators
        // gives 100 - 15 - 10 = 75, while root indicators alone cost 40.
        if (!isPatchRecent) score -= 15
        if (!isScreenLockEnabled) score -= 25
        if (isUsbDebuggingEnabled) score -= 10
        if (integrityReport.hasRootIndicators) score -= 40

        // androidVersion combines the release name with the API level, for example "14 (API 34)",
        // and securityScore is clamped at zero.
        return DeviceSecurityAssessment(
            androidVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            securityPatch = patch,
            isPatchRecent = isPatchRecent,
            isScreenLockEnabled = isScreenLockEnabled,
            isDeveloperOptionsEnabled = isDeveloperOptionsEnabled,
            isUsbDebuggingEnabled = isUsbDebuggingEnabled,
            integrityVerdict = integrityReport.overallIntegrityVerdict,
            securityScore = max(0, score)
        )
    }
}
