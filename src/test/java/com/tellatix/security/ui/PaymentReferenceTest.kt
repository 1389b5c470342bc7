/*
 * Drives the license payment dialog under Robolectric and checks what StandInServer recorded from
 * it. Each test first opens the dialog from the License tab. The first test picks a provider and a
 * plan, types a random reference and submits it, then submits the same reference again to see the
 * duplicate refused. The second test checks that the submit button stays disabled for empty input
 * and for whitespace only. StandIn.up() runs in each test instance's constructor, before the
 * compose rule starts MainActivity, and the database is reset after every test.
 */
package com.tellatix.security.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.tellatix.security.StandIn
import com.tellatix.security.TestSupport
import com.tellatix.security.core.ClientLicenseStatus
import com.tellatix.security.core.DeviceBindingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInServer
import java.util.UUID

/** Issue 6, job 3: License > PAY VIA eWALLET posts the reference to the license portal (the stand-in). */
@RunWith(RobolectricTestRunner::class)
// A Compose Dialog holding a text field never gets idle under Robolectric on windows wider than 320dp
// (robolectric/robolectric#8460), so this phone is 320dp wide.
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class PaymentReferenceTest {
    init { StandIn.up() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = TestSupport.resetDatabase()

    /**
     * Needs a set-text action as well as the label text, so a node that only shows this wording is
     * not matched.
     */
    private val refField = hasSetTextAction() and hasText("eWallet Ref Number (Required)")

    private fun openDialog() {
        compose.onNodeWithText("License").performScrollTo().performClick()
        compose.onNodeWithText("PAY VIA eWALLET").performScrollTo().performClick()
        // Fails at once if the two taps did not open the dialog.
        compose.onNodeWithText("eWallet PAYMENT PORTAL").assertExists()
    }

    private fun submitAndAwait(text: String) {
        compose.onNodeWithText("SUBMIT PAYMENT REFERENCE").performScrollTo().performClick()
        // The reply comes back over HTTP, so this polls for up to 10 s until some node contains
        // the text; the substring match lets the message sit inside a longer line.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun submittedReferenceReachesThePortalAsPendingAndTheSameOneAgainShowsThePortalsError() {
        // A fresh reference keeps runs apart, because the server keeps every reference until it
        // restarts and answers a repeat with an error.
        val ref = "REF-" + UUID.randomUUID()
        // Read before submitting, so the check below proves that submitting leaves the cached
        // entitlement unchanged.
        val entitlement = DeviceBindingManager(compose.activity).cachedEntitlement
        openDialog()
        compose.onNodeWithText("PAYMAYA").performScrollTo().performClick()
        compose.onNodeWithText("Enterprise", substring = true).performScrollTo().performClick()
        compose.onNode(refField).performScrollTo().performTextInput(ref)
        submitAndAwait("Your payment has been logged successfully.")
        // single() also fails if the reference was stored twice.
        val sent = StandInServer.submissions().single { it.getString("referenceNumber") == ref }
        // Joins the four fields into one string, so a failure shows all of them together.
        assertEquals("PAYMAYA/ENTERPRISE/PENDING_VERIFICATION/" + entitlement.boundDeviceId,
            listOf("ewalletProvider", "planCode", "status", "deviceId").joinToString("/") { sent.getString(it) })
        assertEquals(entitlement, DeviceBindingManager(compose.activity).cachedEntitlement)
        // A pending payment leaves the device unlicensed.
        assertEquals(ClientLicenseStatus.UNLICENSED, entitlement.status)

        // The same reference again: the awaited text carries the server's duplicate error, and the
        // count below shows nothing new was stored.
        submitAndAwait("Error details: Reference number $ref was already submitted.")
        assertEquals(1, StandInServer.submissions().count { it.getString("referenceNumber") == ref })
    }

    @Test
    fun blankOrWhitespaceReferenceCannotBeSubmitted() {
        openDialog()
        compose.onNodeWithText("SUBMIT PAYMENT REFERENCE").performScrollTo().assertIsNotEnabled()
        compose.onNode(refField).performScrollTo().performTextInput("   ")
        compose.onNodeWithText("SUBMIT PAYMENT REFERENCE").performScrollTo().assertIsNotEnabled()
    }
}
