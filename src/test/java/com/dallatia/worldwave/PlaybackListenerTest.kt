/*
 * Drives PlaybackListener directly with a real ExoPlayer under Robolectric. An HTTP error on the
 * first stream moves index to the second URL and starts buffering again. An error on the last URL
 * leaves index where it is and turns buffering into failure.
 */
package com.dallatia.worldwave

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackListenerTest {
    @Test fun triesTheNextUrlThenFails() {
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val buffering = mutableStateOf(false)
        val failure = mutableStateOf(false)
        val index = mutableIntStateOf(0)
        val station = Station("s", "S", listOf("http://stream.test/a", "http://stream.test/b"), emptyList(), false)
        val listener = PlaybackListener(buffering, mutableStateOf(true), mutableStateOf(false), station, index, player, failure)
        val error = PlaybackException("bad status", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // Starts the first URL, which sets buffering true and failure false before any error
        // arrives.
        player.play(station, failure, buffering, index)
        listener.onPlayerError(error)
        assertEquals(1, index.intValue)
        assertEquals("http://stream.test/b", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(false to true, failure.value to buffering.value)
        // The second error is on the last URL, so no further URL is tried and the failure text
        // would show.
        listener.onPlayerError(error)
        assertEquals(1, index.intValue)
        assertEquals(true to false, failure.value to buffering.value)
        // The player is built by the test rather than by Player, so it must be released here.
        player.release()
    }
}
