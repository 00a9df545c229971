/*
 * App-level tests on the television qualifiers with a mock catalog. They cover the TV channels'
 * detail lines, the letter filter, an empty list and a failing catalog, radio loading through the
 * station directory, and falling back from a missing stream to a working one. They also check that
 * focus returns to the played station and that a YouTube-only station opens in another activity.
 */
package com.dallatia.worldwave

import android.content.Intent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class StationsTest {
    /**
     * "{base}" becomes the server address, so both stream URLs point at the mock server.
     * /missing.m3u8 has no route and answers 404, and /tone.wav serves the bytes of a local audio
     * file.
     */
    private val services = Services(
        mapOf(
            "/api/tv/countries_metadata.json" to """{"UK": {"hasChannels": true}, "FR": {"hasChannels": false}}""",
            "/api/tv/countries/uk.json" to """[
                {"nanoid": "sky", "name": "Sky News", "isGeoBlocked": true, "youtube_urls": ["https://www.youtube.com/watch?v=sky"]},
                {"nanoid": "five", "name": "Channel Five", "stream_urls": ["{base}/missing.m3u8", "{base}/tone.wav"]}]""",
            "/api/radio/countries_metadata.json" to """{"GB": {"channelCount": 1}}""",
            "/api/radio/countries/gb.json" to """[{"nanoid": "wave", "name": "Radio Wave", "stream_urls": ["{base}/tone.wav"]}]""",
            "/de1/json/stations/bycountrycodeexact/GB" to "[]",
            "/tone.wav" to File("stubs/media/tone.wav").readBytes(),
        )
    )

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun close() = services.close()

    @Test fun listsTheTvChannels() {
        // The search "king" narrows the grid so that the United Kingdom tile can be clicked.
        rule.chooseCountry("king", "United Kingdom")
        rule.waitForText("Sky News")
        // Sky News has only a YouTube link and is geo-blocked, which gives this detail line, while
        // Channel Five's stream gives "LIVE • Video".
        rule.onNodeWithText("YouTube • Opens in YouTube • May be region restricted").assertExists()
        rule.onNodeWithText("LIVE • Video").assertExists()
        rule.onNodeWithText("C").performClick()
        rule.onNodeWithText("Sky News").assertDoesNotExist()
        rule.onNodeWithText("Channel Five").assertExists()
        rule.onNodeWithText("Change country", substring = true).performClick()
        rule.chooseCountry("france", "France")
        rule.waitForText("No stations")
        // From now on every request fails, and switching to Radio starts a new fetch, so its 500
        // reaches the message text.
        services.failing = true
        rule.onNodeWithText("Radio").performClick()
        rule.waitForText("Catalog unavailable (500)")
    }

    @Test fun listsTheRadioStations() {
        rule.chooseCountry("king", "United Kingdom")
        rule.onNodeWithText("Radio").performClick()
        rule.waitForText("Radio Wave")
        rule.onNodeWithText("LIVE • Audio").assertExists()
        // The radio list is built together with the directory request to /de1, which asks for up
        // to 10000 stations.
        assertTrue(services.requested.contains("/de1/json/stations/bycountrycodeexact/GB?limit=10000"))
    }

    @Test fun playsTheNextStreamAndReturnsToTheStation() {
        rule.chooseCountry("king", "United Kingdom")
        rule.waitForText("Channel Five")
        // Enter on the focused tile starts the player. The first URL answers 404, so playback
        // should move on to tone.wav.
        rule.onNodeWithText("Channel Five").requestFocus().performKeyInput { pressKey(Key.Enter) }
        rule.waitForText("Playing")
        // Keeps only the stream requests, which start with "/m" or "/t", in the order they were
        // made.
        assertEquals(listOf("/missing.m3u8", "/tone.wav"), services.requested.filter { it.startsWith("/t") || it.startsWith("/m") }.distinct())
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("Channel Five")
        // Back returns focus to the played station, and pressing left from it must reach the
        // change-country tile.
        rule.onNodeWithText("Channel Five").assertIsFocused().performKeyInput { pressKey(Key.DirectionLeft) }
        rule.onNodeWithText("Change country", substring = true).assertIsFocused()
        // No ExoPlayer playback thread remains, which shows the player was released when the
        // player screen left.
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "ExoPlayer:Playback" })
    }

    @Test fun opensYouTubeStations() {
        rule.chooseCountry("king", "United Kingdom")
        rule.waitForText("Sky News")
        // Clicking a station that has only a YouTube link should start an ACTION_VIEW intent with
        // that link.
        rule.onNodeWithText("Sky News").performClick()
        rule.waitForIdle()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=sky", intent.dataString)
    }
}
