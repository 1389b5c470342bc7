/*
 * Runs MainActivity end to end under Robolectric on a fixed small screen and drives the Compose UI
 * of the privacy, device security and network guard screens. Each test first sets up what the app
 * will read, such as installed packages, build tags, patch level, global settings and keyguard
 * state. It then launches the activity and asserts on the shown text. The scenario is kept in a
 * field so tearDown can close it before resetting the database.
 */
package com.tellatix.security.features

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.StandIn
import com.tellatix.security.TestSupport
import com.tellatix.security.engine.declareAccessibilityService
import com.tellatix.security.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** Issue 7, jobs 1-3: the Privacy tab, Home > Device Security and Home > Network Guard, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SecurityToolsAppTest {
    /**
     * This runs in the constructor, so it happens before the rule and before every test in the
     * class.
     */
    init { StandIn.up() }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        TestSupport.resetDatabase()
    }

    private fun install(label: String, vararg perms: String, system: Boolean = false, accessibilityService: Boolean = false) {
        // The package name comes from the label, lowercased with spaces removed, so "Snap Cam"
        // becomes com.example.snapcam and labels must differ within a test.
        val pkg = "com.example." + label.lowercase().replace(" ", "")
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(*perms)
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                // The camera card lists only Snap Cam and Map Pal, so this flagged app is left out
                // of the audit's counts.
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
            if (accessibilityService) declareAccessibilityService()
        })
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the first composition to settle before the test looks for nodes.
        compose.waitForIdle()
    }

    @Test
    fun privacyTabShowsTheAuditOfTheInstalledApps() {
        install("Snap Cam", Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        install("Map Pal", Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        install("Bank Helper", Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            accessibilityService = true)
        install("Sys Cam", Manifest.permission.CAMERA, system = true)
        start()

        compose.onNodeWithText("Privacy").performClick()
        // 100 - 12 (accessibility) - 8 (overlay) - 6 (SMS); camera, one mic and one location app cost nothing.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("74/100").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Apps: Snap Cam, Map Pal").performScrollTo()
        // Only camera has two apps; the five single-app cards are mic, location, SMS,
        // accessibility and overlay.
        compose.onAllNodesWithText("2 third-party app(s) granted access").assertCountEquals(1)
        compose.onAllNodesWithText("1 third-party app(s) granted access").assertCountEquals(5)
        // Bank Helper appears on the SMS, accessibility and overlay cards, hence three matches.
        compose.onAllNodesWithText("Apps: Bank Helper").assertCountEquals(3)
        compose.onAllNodesWithText("Apps: Snap Cam").assertCountEquals(1)
        compose.onAllNodesWithText("Apps: Map Pal").assertCountEquals(1)
    }

    @Test
    fun deviceSecurityShowsThePostureAsSetUp() {
        ShadowBuild.setVersionSecurityPatch("2019-06-01")
        ShadowBuild.setTags("test-keys")
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        start()

        compose.onNodeWithText("Device Security").performScrollTo().performClick()
        // 100 - 15 (old patch) - 10 (USB debugging) - 40 (test-keys); the lock is set, developer options cost nothing.
        compose.onNodeWithText("35/100").assertExists()
        // The platform line includes the SDK level that Robolectric runs under.
        compose.onNodeWithText("(API 35)", substring = true).assertExists()
        compose.onNodeWithText("2019-06-01 (outdated)").assertExists()
        // Three items read ENABLED, among them the developer options and USB debugging switched on
        // above.
        compose.onAllNodesWithText("ENABLED").assertCountEquals(3)
        // performScrollTo fails when no node matches, so this line also checks that the verdict is
        // shown.
        compose.onNodeWithText("TEST_KEYS").performScrollTo()
    }

    @Test
    fun networkGuardSwitchesStatusAndScansLinks() {
        start()
        compose.onNodeWithText("Network Guard").performScrollTo().performClick()
        compose.onNodeWithText("Protection Disabled").assertExists()
        // The only toggleable node is the guard switch, and its status text changes without any
        // extra wait.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Protection Active").assertExists()
        compose.onNodeWithText("Filtering outgoing DNS requests against known malicious C2 domains.").assertExists()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Protection Disabled").assertExists()

        // The link goes through BrowserLinkProtection: its local rules, then the link-check API. Each
        // result differs from the one before, so each wait ends on its own scan's answer.
        val blocked = "⚠️ PHISHING / MALICIOUS LINK BLOCKED: "
        // The second URL starts with a space and the third has no scheme, so both reach the same
        // scan as a plain https link.
        for ((url, shown) in listOf(
            "https://docs.ec2.example.com/news" to "✅ SAFE: URL passed Quad9 DNS threat intelligence and local anti-phishing heuristics.",
            " https://bank-verify-security-login.xyz/x" to blocked + "Flagged as high-risk deceptive phishing credential harvester.",
            "deals.top" to "✅ SAFE: URL passed Quad9 DNS threat intelligence and local anti-phishing heuristics.",
            "https://pay.wallet-refund-center.com/claim" to blocked + "Impersonates eWallet refund pages to harvest MPINs."
        )) {
            // performTextReplacement clears the previous URL instead of appending to it.
            compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(url)
            compose.onNodeWithText("SCAN URL").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
