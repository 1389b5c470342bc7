/*
 * Checks the license entitlement shown on Home, the License screen and Settings, and activating
 * keys from both the License screen and Settings, under an Android compose rule on MainActivity.
 * After the UI steps, the test reads the stored entitlement through a new DeviceBindingManager to
 * compare what the screens show with what was saved. Restarts recreate the activity, so values
 * checked after them must come from storage rather than screen state. The database is reset after
 * each test.
 */
package com.tellatix.security.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Issue 6, jobs 1 and 2: the entitlement on Home, License and Settings, and activating a key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LicenseActivationTest {
    init { StandIn.up() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = TestSupport.resetDatabase()

    /**
     * A new manager on each call reads what was stored, not anything held by the screen.
     */
    private fun stored() = DeviceBindingManager(compose.activity).cachedEntitlement

    /**
     * performScrollTo fails when no node has the text, so scrolling works as an existence check
     * for each one.
     */
    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).performScrollTo() }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun tab(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * performTextInput appends to the single editable field on the current screen.
     */
    private fun typeKey(key: String) = compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(key)

    private fun restart() {
        // recreate destroys and rebuilds the activity within the same process, as a restart.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }

    @Test
    fun beforeActivationEveryScreenShowsTheUnlicensedEntitlementAndTheIdStaysAcrossRestarts() {
        // The device id exists before any activation and must stay the same through every step and
        // restart below.
        val id = stored().boundDeviceId
        shows("FREE", "UNLICENSED")
        tap("License")
        shows("UNLICENSED", "FREE", "7 Days", id)
        tab("Settings")
        shows("UNLICENSED", "FREE", "7 Days", id)
        restart()
        tab("Settings")
        shows("UNLICENSED", id)
        assertEquals(id, stored().boundDeviceId)
        assertEquals(ClientLicenseStatus.UNLICENSED, stored().status)
    }

    @Test
    fun keyOnTheLicenseScreenIsTrimmedActivatesProAndSurvivesARestart() {
        val id = stored().boundDeviceId
        tap("License")
        // The surrounding spaces must not survive: the stored key and the Settings screen show it
        // trimmed.
        typeKey("  kalsg-pro-1234  ")
        tap("ACTIVATE LICENSE KEY")
        assertEquals("License Bound to Device Keystore!", ShadowToast.getTextOfLatestToast())
        shows("TELLATIX SECURITY", "PRO YEARLY", "ACTIVE")   // back on Home
        tab("Settings")
        shows("ACTIVE", "PRO YEARLY", "kalsg-pro-1234", id)
        restart()
        shows("PRO YEARLY", "ACTIVE")
        tap("License")
        shows("ACTIVE", "License Key: kalsg-pro-1234", id)
        val e = stored()
        // In these tests a key with a pro part maps to PRO_YEARLY, and the grace days stay at 7.
        assertEquals(listOf("kalsg-pro-1234", "PRO_YEARLY", id, 7), listOf(e.licenseKey, e.planCode, e.boundDeviceId, e.offlineGraceDaysRemaining))
        assertEquals(ClientLicenseStatus.ACTIVE, e.status)
    }

    @Test
    fun settingsActivateKeyAndRenewPickThePlanFromTheKeyAndSurviveARestart() {
        tab("Settings")
        typeKey(" acme-ent-9 ")
        tap("ACTIVATE KEY")
        // The Settings path names the key in its toast, unlike the License screen's message.
        assertEquals("License acme-ent-9 Activated and Bound!", ShadowToast.getTextOfLatestToast())
        shows("ACTIVE", "ENTERPRISE", "acme-ent-9")
        typeKey("PRO-CORP")
        // Renewing with another key replaces both the key and the plan, here from ENTERPRISE to
        // PRO YEARLY.
        tap("RENEW")
        shows("ACTIVE", "PRO YEARLY", "PRO-CORP")
        restart()
        shows("ACTIVE", "PRO YEARLY")
        tap("License")
        shows("ACTIVE", "License Key: PRO-CORP")
        assertEquals("PRO_YEARLY", stored().planCode)
    }

    @Test
    fun blankAndWhitespaceKeysDoNothing() {
        tap("License")
        // Tapping with an empty field must do nothing either, just like the whitespace key that
        // follows.
        tap("ACTIVATE LICENSE KEY")
        typeKey("   ")
        tap("ACTIVATE LICENSE KEY")
        shows("LICENSING & DEVICE BINDING", "UNLICENSED")   // still here, nothing activated
        tab("Settings")
        typeKey("   ")
        // In Settings a blank key disables both buttons outright instead of ignoring the tap.
        compose.onNodeWithText("ACTIVATE KEY").assertIsNotEnabled()
        compose.onNodeWithText("RENEW").assertIsNotEnabled()
        // None of the attempts above raised a toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(ClientLicenseStatus.UNLICENSED, stored().status)
    }
}
