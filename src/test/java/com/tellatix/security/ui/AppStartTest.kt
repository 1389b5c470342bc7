/*
 * Launches MainActivity through an Android compose rule on a fixed small screen. It checks the
 * start screen, the title behind each bottom-bar tab and the offline catalog written on first
 * start. The database is reset after each test so every test begins as a first run.
 */
package com.tellatix.security.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tellatix.security.TestSupport
import com.tellatix.security.data.TellatixDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun startsOnHomeWithTheLicenseStatus() {
        compose.onNodeWithText("QUICK SCAN").assertExists()
        compose.onNodeWithText("UNLICENSED").assertExists()
    }

    @Test
    fun bottomBarOpensEachTab() {
        // Home comes last, so the loop also checks going back to the start tab.
        mapOf(
            "Apps" to "INSTALLED APPS",
            "Threats" to "CVE CENTER",
            "Privacy" to "PRIVACY CENTER",
            "Settings" to "SETTINGS & SYSTEM",
            "Home" to "QUICK SCAN"
        ).forEach { (tab, title) ->
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(title).assertExists()
        }
    }

    @Test
    fun firstStartSeedsTheOfflineCatalog() = runBlocking {
        // The counts are read only after TestSupport.awaitSeed returns for the database that
        // getInstance gives for the activity.
        val db = TellatixDatabase.getInstance(compose.activity)
        TestSupport.awaitSeed(db)
        // These are exact counts of each seeded table, so any change to the catalog's content
        // means changing these numbers.
        assertEquals(25, db.threatHashDao().count())
        assertEquals(5, db.yaraRuleDao().count())
        assertEquals(7, db.cveDao().getAllCves().size)
        assertEquals(5, db.threatDomainDao().count())
        assertEquals(2, db.threatUrlDao().count())
        assertEquals(2026092701L, db.databaseMetadataDao().getMetadata()?.databaseVersion)
    }
}
