/*
 * Tears down playback when the Compose effect leaves: the lifecycle observer comes off the
 * activity, the listener comes off the player, and then the player is released.
 */
package com.dallatia.worldwave

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackDispose(
    private val context: Context,
    private val observer: LifecycleEventObserver,
    private val playbackPlayer: ExoPlayer,
    private val listener: PlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        (context as ComponentActivity).lifecycle.removeObserver(observer)
        playbackPlayer.removeListener(listener)
        playbackPlayer.release()
    }
}
