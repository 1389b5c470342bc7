/*
 * Covers the Threats tab's CVE list and the threat-intel sync started from that tab or from
 * Settings, driving MainActivity through ActivityScenario and an empty compose rule. Each test
 * launches the app, waits for seeding and opens a tab. It then either inspects the seeded list of
 * seven or starts a sync whose answer arrives as a toast. One test points the sync at a local
 * socket that never replies, to see the in-progress state. The scenario is closed and the database
 * reset after each test.
 */
package com.tellatix.security.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.StandIn
import com.tellatix.security.TellatixApplication
import com.tellatix.security.TestSupport
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The Threats tab (CVE center) and the threat-intel sync from it and from Settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CveCenterScreenTest {
    init { StandIn.up() }

    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        TestSupport.resetDatabase()
    }

    /** Starts the app as a new user, opens the given bottom-bar tab and waits for the seeded CVEs to show. */
    private fun start(tab: String) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        TestSupport.awaitSeed(ApplicationProvider.getApplicationContext<TellatixApplication>().database)
        compose.onNodeWithText(tab).performClick()
        // Only the Threats tab shows the CVE count, so other tabs skip this wait.
        if (tab == "Threats") compose.waitUntil(timeoutMillis = 10_000) {
            compose.onAllNodesWithText("7 known Android vulnerabilities").fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun awaitToast(): String {
        // The sync's result reaches the main thread through its looper, which Robolectric runs on demand.
        compose.waitUntil(timeoutMillis = 10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun listsCvesHighestIdFirstAndExpandsOneAtATime() {
        start("Threats")
        compose.onNodeWithText("7 known Android vulnerabilities").assertExists()
        // Each card's top edge is read, and the list equals its sorted copy only if the first id
        // sits above the second.
        val tops = listOf("CVE-2024-36971", "CVE-2024-32896")
            .map { compose.onNodeWithText(it, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)

        compose.onNodeWithText("CVE-2024-36971").performClick()
        compose.onNodeWithText("Update to Android August 2024 patch update.", useUnmergedTree = true).assertExists()
        // Opening the second card must close the first, so the first card's remedy text has to
        // disappear.
        compose.onNodeWithText("CVE-2024-32896").performClick()
        compose.onNodeWithText("Update to Android June 2024 security patch level.", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Update to Android August 2024 patch update.", useUnmergedTree = true).assertDoesNotExist()
    }

    @Test
    fun syncFromTheCveCenterBringsTheNewCvesIntoTheList() {
        start("Threats")
        compose.onNodeWithText("SYNC THREAT INTEL").performClick()
        // The sync raises the seeded seven to nine definitions, and the header count follows.
        assertEquals("Threat Database Synced! (9 Definitions)", awaitToast())
        compose.onNodeWithText("9 known Android vulnerabilities").assertExists()
        // The list keeps its first visible card by key, so the new top cards sit above it.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("CVE-2025-27363")
        compose.onNodeWithText("CVE-2025-27363", useUnmergedTree = true).assertExists()
    }

    @Test
    fun checkUpdateCenterInSettingsSyncsTheCveList() {
        start("Settings")
        compose.onNodeWithText("CHECK UPDATE CENTER").performScrollTo().performClick()
        assertEquals("Threat Database Synced! (9 Definitions)", awaitToast())
        compose.onNodeWithText("Threats").performClick()
        // A sync started from Settings fills the same list that the Threats tab shows.
        compose.onNodeWithText("CVE-2024-53104", useUnmergedTree = true).assertExists()
    }

    @Test
    fun syncShowsProgressUntilTheServerAnswers() {
        // The saved value is written back in finally; System.setProperty rejects null, so the test
        // needs this property to be set beforehand.
        val saved = System.getProperty("threat.update.url")
        // Accepts connections into its backlog but never answers, until closed.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { silent ->
            System.setProperty("threat.update.url", "http://127.0.0.1:${silent.localPort}")
            try {
                start("Threats")
                compose.onNodeWithText("SYNC THREAT INTEL").performClick()
                // While the request hangs, the button reads SYNCING... and cannot be clicked.
                compose.onNode(hasClickAction() and hasText("SYNCING...")).assertIsNotEnabled()
            } finally {
                // Restored even when an assertion above fails, so later tests use the usual
                // address.
                System.setProperty("threat.update.url", saved)
            }
        }
        // Once the socket is closed the test waits for the sync's toast, whatever it says, then
        // checks that the button is back and the list still has the seeded seven.
        awaitToast()
        compose.onNodeWithText("SYNC THREAT INTEL").assertExists()
        compose.onNodeWithText("7 known Android vulnerabilities").assertExists()
    }
}
