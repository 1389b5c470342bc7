/*
 * Follows two UI paths on MainActivity under Robolectric. The first is the Settings card that
 * opens a web page through an ACTION_VIEW intent. The second is the advisor screen reached from
 * Home, whose radio buttons switch the topic text and whose back control returns to Home. Setup
 * matches the payment test: StandIn.up() runs in the constructor and the database is reset after
 * each test.
 */
package com.tellatix.security.ui

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.tellatix.security.StandIn
import com.tellatix.security.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 6, jobs 4 and 5: Settings' developers' page card and Home's Security AI advisor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsAndAdvisorTest {
    init { StandIn.up() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun developersCardOpensItsPageInTheBrowser() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Connect with Developers").performScrollTo().performClick()
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back here.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.facebook.com/sample.developer.page", started.dataString)
    }

    @Test
    fun securityAiShowsTheChosenTopicsAnswerAndBackReturnsHome() {
        compose.onNodeWithText("Security AI").performScrollTo().performClick()
        compose.onNodeWithText("SECURITY AI ADVISOR").assertExists()
        // The first topic's text is shown on entry.
        compose.onNodeWithText("Automated Transfer Attacks", substring = true).assertExists()
        // Picks the second radio button by index, so the test depends on the order of the topics.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        compose.onNodeWithText("'Overlay Attacks'", substring = true).performScrollTo()
        // The earlier topic's answer must be replaced, not kept below the new one.
        assertEquals(0, compose.onAllNodesWithText("Automated Transfer Attacks", substring = true).fetchSemanticsNodes().size)
        // The back control is found as the clickable sibling of the title, and this match only
        // holds while it stays there.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("SECURITY AI ADVISOR"))).performScrollTo().performClick()
        compose.onNodeWithText("TELLATIX SECURITY").assertExists()
    }
}
