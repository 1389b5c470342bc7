/*
 * Installs fake apps into Robolectric's package manager and then runs scans through the real UI.
 * Each test checks what the scan shows on screen, the rows it writes to the database, and its
 * toasts, dialogs and started intents. Rule order matters here: apps is the outer rule (order 0),
 * so the packages exist before MainActivity launches, and the database is reset only after the
 * compose rule has closed the activity. scanFromHome seeds a threat hash for one APK and taps
 * QUICK SCAN with the clock under manual control. It records each frame's texts until the results
 * screen appears, and the tests then read those snapshots or act on the results.
 */
package com.tellatix.security.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.TestSupport
import com.tellatix.security.data.entities.ThreatHashEntity
import com.tellatix.security.engine.PERM_ACCESSIBILITY
import com.tellatix.security.engine.PERM_OVERLAY
import com.tellatix.security.engine.installApp
import com.tellatix.security.engine.fileSha256
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The scan jobs as a user meets them, on three installed apps: one whose APK hash is listed in
 * threat_hashes, one whose dex meets the seeded YARA rule ANDR_MAL_004 (and asks for accessibility
 * and overlay), one clean.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScanJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set in before() and read later for its digest, its path and whether it still exists.
     */
    private lateinit var hashedApk: File

    @get:Rule(order = 0)
    val apps = object : ExternalResource() {
        override fun before() {
            // Only this file is kept, because the test needs its path and SHA-256 later; the other
            // two apps are reached through their package names.
            hashedApk = installApp(ctx, "com.example.hashed", "Hashed App", "\u0000listed sample\u0000")
            installApp(ctx, "com.example.yara", "Yara App", "\u0000dispatchGesture\u0000", listOf(PERM_ACCESSIBILITY, PERM_OVERLAY))
            installApp(ctx, "com.example.clean", "Clean App", "\u0000hello world\u0000")
        }

        // outside the compose rule, so the database is let go only after the activity is gone
        override fun after() = TestSupport.resetDatabase()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val db get() = compose.activity.app.database
    /**
     * Counts non-system packages again at every read, so the count follows the deletions and the
     * extra large app.
     */
    private val userApps get() = ctx.packageManager.getInstalledApplications(0).count { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }

    /**
     * Reads texts from the unmerged tree and joins multi-part text into one string; with "" as the
     * substring it returns every text on screen.
     */
    private fun texts(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }

    /** Lists the hashed APK as a threat, taps QUICK SCAN and waits for the results; returns what the scan screen showed. */
    private fun scanFromHome(): List<List<String>> {
        // Waits for seeding first, so the seeded YARA rule is in place before the scan runs.
        TestSupport.awaitSeed(db)
        runBlocking {
            // The hash is taken from the installed file itself, so the scan's hash of that APK
            // matches this row.
            db.threatHashDao().insertAll(listOf(ThreatHashEntity(fileSha256(hashedApk), null, "Trojan.Test", "CRITICAL", "Test Trojan", "")))
        }
        // frames are stepped by hand so that each state of the running scan can be seen
        compose.waitForIdle()
        // With autoAdvance off, each advanceTimeByFrame moves the UI exactly one frame, so no
        // progress state is skipped between snapshots.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("QUICK SCAN").performClick()
        val shown = mutableListOf<List<String>>()
        val end = System.currentTimeMillis() + 10_000
        // Gives up after 10 s of wall time if results never show; the callers' assertions then
        // fail.
        while (System.currentTimeMillis() < end) {
            val now = texts("")
            if ("SCAN RESULTS" in now) break
            // Keeps only frames of the scan screen, not the home screen seen right after the tap.
            if ("SECURITY SCAN" in now) shown += listOf(now)
            compose.mainClock.advanceTimeByFrame()
        }
        // Restored so that the later waitUntil calls and clicks run with normal time.
        compose.mainClock.autoAdvance = true
        return shown
    }

    @Test
    fun quickScanShowsProgressThenItsThreatsAndRecordsIt() {
        // a large APK (sparse, 256 MB) keeps the scan busy long enough to be watched
        RandomAccessFile(installApp(ctx, "com.example.large", "Large App", ""), "rw").use { it.setLength(256L shl 20) }
        // Read before the scan, so the large app is already included in the total.
        val total = userApps
        val shown = scanFromHome()
        // while it ran, the scan screen named the app being scanned, the count and the percentage
        val step = checkNotNull(shown.firstOrNull { s -> s.any { it.matches(Regex("Scanned: [1-9]\\d*/$total")) } }) { "$shown" }
        val done = step.first { it.startsWith("Scanned: ") }.substringAfter(": ").substringBefore("/").toInt()
        // The percentage is integer division: 3 of 5 scanned must show "60%", and 1 of 6 must show
        // "16%".
        assertTrue(step.toString(), "${done * 100 / total}%" in step)
        // The same frame must also name one of the installed apps, or the app itself, as the one
        // being scanned.
        assertTrue(step.toString(), step.any { it in setOf("Hashed App", "Yara App", "Clean App", "Large App", "Tellatix Security") })

        compose.onNodeWithText("2 threat(s) detected").assertExists()
        // The results list is the node that can scroll to a child; scrolling to each line proves
        // the line exists even when it is off screen.
        val list = compose.onNode(hasScrollToNodeAction())
        for (row in listOf(
            "Hashed App", "Threat: Test Trojan", "MALICIOUS", "Risk Score: 100/100 • Confidence: 95%",
            "• Confirmed Threat Intelligence Hash Match: Test Trojan [Family: Trojan.Test, Severity: CRITICAL]",
            "Yara App", "Threat: Android_ATS_Click_Simulation", "HIGH_RISK", "Risk Score: 95/100 • Confidence: 96%",
            "• YARA Signature Match: Android_ATS_Click_Simulation (CRITICAL) — Matched [dispatchGesture]"
        )) list.performScrollToNode(hasText(row))
        // The clean app gets no row.
        assertTrue(texts("Clean App").isEmpty())

        // The history row is written after the results appear, so this polls for it before
        // reading.
        compose.waitUntil(5_000) { runBlocking { db.scanHistoryDao().getRecentScans() }.isNotEmpty() }
        val history = runBlocking { db.scanHistoryDao().getRecentScans() }.single()
        // itemsScanned must equal every user app counted above, the large one included.
        assertEquals(listOf("QUICK_SCAN", total, 2, 50), listOf(history.scanType, history.itemsScanned, history.threatsFound, history.riskScore))

        // without the two threats, the next scan says nothing was found
        shadowOf(ctx.packageManager).deletePackage("com.example.hashed")
        shadowOf(ctx.packageManager).deletePackage("com.example.yara")
        compose.onNodeWithContentDescription("Back").performClick()
        scanFromHome()
        compose.onNodeWithText("No threats were found. Your device is clean.").assertExists()
    }

    @Test
    fun threatIsQuarantinedAndUninstalledFromTheResults() {
        // Leaves the hashed app as the only threat, so onNodeWithText finds exactly one QUARANTINE
        // button.
        shadowOf(ctx.packageManager).deletePackage("com.example.yara")
        scanFromHome()
        compose.onNodeWithText("QUARANTINE").performClick()
        // waitForIdle inside the condition lets the quarantine work run until any toast appears.
        compose.waitUntil(5_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Hashed App quarantined", ShadowToast.getTextOfLatestToast())
        // The original file is gone, and the vault holds the file named in the record.
        assertFalse(hashedApk.exists())
        val record = runBlocking { db.quarantineDao().getAllQuarantined() }.single()
        assertEquals(listOf(hashedApk.path, "Test Trojan", "SCAN"), listOf(record.originalPath, record.threatName, record.detectionSource))
        assertTrue(File(ctx.filesDir, "quarantine_vault/${record.quarantinedFileName}").exists())

        compose.onNodeWithText("Threat: Test Trojan").performClick()
        assertEquals("Hashed App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Cleared so that getLatestAlertDialog below returns the uninstall dialog, not the details
        // dialog still on record.
        ShadowAlertDialog.reset()
        compose.onNodeWithText("UNINSTALL").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Hashed App", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("Action: Uninstall the application immediately."))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper tasks so the click's startActivity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(compose.activity).nextStartedActivity
        // Uninstalling hands the package URI to the system through ACTION_DELETE; the package
        // itself stays installed in this test.
        assertEquals(listOf(Intent.ACTION_DELETE, "package:com.example.hashed"), listOf(intent.action, intent.dataString))
    }

    @Test
    fun appsTabListsEveryInstalledAppRiskiestFirst() {
        compose.onNodeWithText("Apps").performClick()
        // The audit runs in the background; this count line appears once every user app is
        // audited.
        compose.waitUntil(10_000) { texts("$userApps app(s) audited").isNotEmpty() }
        // Reads each row's vertical position in the root, so a smaller y is higher in the list.
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        // accessibility with overlay (8 x 5) and no store (+5) give 45
        assertTrue(top("Yara App") < top("Clean App") && top("Yara App") < top("Hashed App"))
        // One row is LOW_RISK and every other user app is SAFE.
        assertEquals(1, texts("LOW_RISK").size)
        assertEquals(userApps - 1, texts("SAFE").size)

        compose.onNodeWithText("Yara App").performClick()
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message, message.contains("• Suspicious Indicator: Accessibility & Overlay Dual Permission"))
        assertTrue(message, message.contains("Risk: Risk Score: 45/100 (Confidence: 50%)"))
    }
}
