/*
 * The player screen: an ExoPlayer for the activity, driven by PlaybackListener through the station's
 * stream URLs, paused while the activity is stopped and torn down by PlaybackDispose.
 */
package com.dallatia.worldwave

import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

// Plays the station's stream URL at index.
internal fun ExoPlayer.play(
    station: Station,
    failure: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    index: MutableIntState,
) {
    // Each attempt clears any earlier failure and shows "Buffering…" until the listener reports
    // otherwise, so a retry on the next URL does not keep a stale error on screen.
    failure.value = false
    buffering.value = true
    // index chooses which of station.urls plays and must stay within its bounds. In the listener
    // test, one error moves it from 0 to 1 and the second URL is loaded.
    setMediaItem(MediaItem.fromUri(station.urls[index.intValue]))
    prepare()
    play()
}

@Composable
internal fun Player(station: Station, video: Boolean) {
    val context = LocalContext.current
    val buffering = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf(false) }
    val index = remember { mutableIntStateOf(0) }
    // The player is remembered, so one ExoPlayer lasts as long as this Player stays in the
    // composition, and the effect keyed on it runs its setup once.
    val player = remember { ExoPlayer.Builder(context).build() }
    // The listener and the lifecycle observer are attached before the first play call so that they
    // see its events. The returned PlaybackDispose receives the same objects to undo this setup
    // when Player leaves the composition.
    DisposableEffect(player) {
        val listener = PlaybackListener(buffering, showInfo, isPlaying, station, index, player, failure)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
            if (event == Lifecycle.Event.ON_START) player.play()
        }
        player.addListener(listener)
        (context as ComponentActivity).lifecycle.addObserver(observer)
        showInfo.value = true
        player.play(station, failure, buffering, index)
        PlaybackDispose(context, observer, player, listener)
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (video) {
            // A video surface is added only in TV mode. Radio keeps the black background with the
            // text lines alone.
            AndroidView({ SurfaceView(it).apply(player::setVideoSurfaceView) }, Modifier.fillMaxSize())
        }
        Column(Modifier.align(Alignment.BottomStart).padding(32.dp)) {
            // The lines stack in a bottom-left column, and several can show at once, such as the
            // station name with "Buffering…".
            if (showInfo.value) BasicText(station.name, style = textStyle)
            if (buffering.value) BasicText("Buffering…", style = textStyle)
            if (isPlaying.value) BasicText("Playing", style = textStyle)
            if (failure.value) BasicText("No stream of this station can be played", style = textStyle)
        }
    }
}
