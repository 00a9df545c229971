/*
 * Robolectric tests of start-up and the country screen. MainActivity stays open and keeps the
 * screen on only under the television qualifiers; with the default configuration it finishes at
 * once. The country test narrows the grid with the letter row and the search field, chooses a
 * country, and checks that its code is saved and that a recreated activity opens straight on the
 * home screen.
 */
package com.dallatia.worldwave

import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test @Config(qualifiers = TV)
    fun startsOnTelevisionWithScreenOn() {
        // No qualifiers are set here, so the activity runs without the television configuration
        // and is expected to finish itself with the keep-screen-on flag clear.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test fun finishesElsewhere() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class CountryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The letter "F" keeps names starting with F, so France shows and Gabon does not; "All" lifts
     * that filter, and the search "fran" then matches France anywhere in its name.
     */
    @Test fun narrowsChoosesAndKeepsTheCountry() {
        rule.onNodeWithText("F").performClick()
        rule.onNodeWithText("🇫🇷  France").assertExists()
        rule.onNodeWithText("🇬🇦  Gabon").assertDoesNotExist()
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("🇬🇦  Gabon").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("fran")
        rule.onNodeWithText("🇬🇦  Gabon").assertDoesNotExist()
        // Clicking the country tile saves its code and switches to the home screen, whose first
        // tile shows the flag and name above "Change country".
        rule.onNodeWithText("🇫🇷  France").performClick()
        rule.onNodeWithText("Change country").assertExists()
        rule.onNodeWithText("🇫🇷  France").assertExists()
        val prefs = rule.activity.getSharedPreferences("worldwave", Context.MODE_PRIVATE)
        assertEquals("FR", prefs.getString("country", null))
        // After recreation the state comes back only from SharedPreferences, so the saved "FR"
        // alone must select the home screen.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("🇫🇷  France").assertExists()
        rule.onNodeWithText("Choose a country").assertDoesNotExist()
    }
}
