/*
 * A Robolectric smoke run: it starts the real MainActivity on a 360 by 640 dp xhdpi screen and
 * prints the semantics tree without asserting anything.
 */
package com.tellatix.security

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.tellatix.security.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start example: launches MainActivity as the launcher does, with the outside services' stand-in up,
 * and prints what the Home screen shows. Run: ./android-deps.sh && mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /**
     * Runs in the constructor, before the rule launches the activity, so the three URL properties
     * are already set when the app reads them.
     */
    init { StandIn.up() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // useUnmergedTree prints every node on its own, so text inside merged containers such as
        // buttons appears separately.
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
