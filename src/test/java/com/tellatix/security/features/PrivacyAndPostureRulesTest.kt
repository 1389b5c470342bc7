/*
 * Exercises PrivacyCenter and DeviceSecurityCenter directly against apps installed into
 * Robolectric's package manager and against the build, keyguard and global settings shadows. The
 * privacy tests keep adding fake apps and compare the score with each permission group's
 * "count:level" summary. The posture test changes the patch level, build tags, lock and debug
 * settings step by step and reads the verdict and score after each step. PrivacyCenter reuses a
 * finished audit, so apps added later are only seen with forceRefresh.
 */
package com.tellatix.security.features

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.engine.declareAccessibilityService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The rules under the Privacy Center score and the device security score. */
@RunWith(RobolectricTestRunner::class)
class PrivacyAndPostureRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Gives every installed package a distinct name, so repeated installs add new apps instead of
     * replacing one.
     */
    private var n = 0

    private fun install(vararg perms: String, accessibilityService: Boolean = false) {
        val pkg = "com.example.app${n++}"
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(*perms)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "App $pkg" }
            // The audit counts accessibility only through a declared service like this one, not
            // through a requested permission.
            if (accessibilityService) declareAccessibilityService()
        })
    }

    /**
     * Folds the six groups into "count:level" strings in a fixed order, so a single list
     * comparison covers them all.
     */
    private fun PrivacyReport.levels() = listOf(cameraAccess, micAccess, locationAccess, smsAccess, accessibilityAccess, overlayAccess)
        .map { "${it.totalAppsWithAccess}:${it.riskLevel}" }

    @Test
    fun privacyScoreWeightsEachGroupAndCountsMicAndLocationOnlyPastTheirThresholds() = runBlocking {
        val center = PrivacyCenter(context)
        // At the thresholds (3 mic, 5 location, any camera) nothing is deducted.
        repeat(3) { install(CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION) }
        // Camera reaches 3 + 2 + 1 = 6 apps, already HIGH but free; location counts each app once
        // even with both permissions, giving 3 + 2 = 5.
        repeat(2) { install(CAMERA, ACCESS_COARSE_LOCATION) }
        install(CAMERA)
        center.auditPrivacy().let {
            assertEquals(100, it.privacyScore)
            // At zero apps SMS reads LOW, while accessibility and overlay read SAFE.
            assertEquals(listOf("6:HIGH", "3:MODERATE", "5:MODERATE", "0:LOW", "0:SAFE", "0:SAFE"), it.levels())
        }

        // The comment's example: 2 accessibility, 1 overlay, 1 SMS, 5 mic, 7 location = 100-24-8-6-8-4.
        install(RECORD_AUDIO, ACCESS_FINE_LOCATION, accessibilityService = true)
        // Mic reaches 5 apps, 2 past its threshold of 3, which costs 8 points; location reaches 7,
        // 2 past 5, which costs 4; the two accessibility apps cost 12 each.
        install(RECORD_AUDIO, ACCESS_FINE_LOCATION, accessibilityService = true)
        install(SYSTEM_ALERT_WINDOW, RECEIVE_SMS)
        // Requesting the bind permission gives no accessibility service; only declared ones count.
        install(BIND_ACCESSIBILITY_SERVICE)
        // Four apps were added, yet without forceRefresh the earlier report of 100 comes back
        // unchanged.
        assertEquals("a finished audit is reused", 100, center.auditPrivacy().privacyScore)
        center.auditPrivacy(forceRefresh = true).let {
            assertEquals(50, it.privacyScore)
            // Two accessibility apps and a single SMS app already rank CRITICAL, while a single
            // overlay app ranks HIGH.
            assertEquals(listOf("6:HIGH", "5:HIGH", "7:HIGH", "1:CRITICAL", "2:CRITICAL", "1:HIGH"), it.levels())
        }
    }

    @Test
    fun privacyScoreNeverDropsBelow15() = runBlocking {
        // Eight accessibility apps at 12 points each would leave 100 - 96 = 4, so the score is
        // clamped at 15.
        repeat(8) { install(accessibilityService = true) }
        assertEquals(15, PrivacyCenter(context).auditPrivacy().privacyScore)
    }

    @Test
    fun securityScoreDeductsEachFinding() {
        val resolver = context.contentResolver
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // A release-keys build with a secure keyguard and a patch level the center treats as
        // recent starts from the full 100.
        ShadowBuild.setVersionSecurityPatch("2024-11-01")
        ShadowBuild.setTags("release-keys")
        // Developer options are switched on so the first check shows them flagged without any
        // deduction.
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val center = DeviceSecurityCenter(context)
        center.evaluatePosture().let {
            // Developer options are reported but cost nothing.
            assertEquals(listOf(true, true, true, false), listOf(it.isPatchRecent, it.isScreenLockEnabled, it.isDeveloperOptionsEnabled, it.isUsbDebuggingEnabled))
            assertEquals("INTACT" to 100, it.integrityVerdict to it.securityScore)
        }

        // Any test-keys tag among the build tags gives the TEST_KEYS verdict and costs 40 points:
        // 100 - 40 = 60.
        ShadowBuild.setTags("dev-keys,test-keys")
        assertEquals("TEST_KEYS" to 60, center.evaluatePosture().let { it.integrityVerdict to it.securityScore })

        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        // Global settings persist within the test, so developer options are still on here and
        // still cost nothing.
        ShadowBuild.setVersionSecurityPatch("2023-12-01")
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1)
        // 100 - 15 (patch) - 25 (no lock) - 10 (USB debugging) - 40 (root indicator)
        assertEquals(10, center.evaluatePosture().securityScore)
    }
}
