/*
 * Mirrors ExoPlayer events into Compose state holders and, on a playback error, steps through the
 * station's stream URLs. The shared index state picks the current URL. Each error advances it and
 * restarts through play, until the list runs out and failure is raised.
 */
package com.dallatia.worldwave

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackListener(
    private val buffering: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val station: Station,
    private val index: MutableIntState,
    private val playbackPlayer: ExoPlayer,
    private val failure: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        Log.d(TAG, "state=$state")
        // Buffering is true only in STATE_BUFFERING, so reaching ready, idle or ended clears it.
        buffering.value = state == Player.STATE_BUFFERING
        // This listener only clears showInfo, and only on ready; it never sets it.
        if (state == Player.STATE_READY) {
            showInfo.value = false
        }
    }

    override fun onRenderedFirstFrame() {
        Log.d(TAG, "First video frame rendered")
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        Log.d(TAG, "isPlaying=$playing")
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.w(TAG, error.errorCodeName)
        // Fall back to the station's next stream URL before reporting a failure
        if (index.intValue < station.urls.lastIndex) {
            // With three URLs, lastIndex is 2: errors at index 0 and 1 move on to 1 and 2, and an
            // error at 2 reports failure. With no URLs, lastIndex is -1, so the first error fails
            // at once.
            index.intValue++
            playbackPlayer.play(station, failure, buffering, index)
        } else {
            buffering.value = false
            failure.value = true
        }
    }

    private companion object {
        const val TAG = "WorldWavePlayback"
    }
}
