/*
 * Handles a tap on a station. Its id is always recorded in lastStation; then a station with stream
 * URLs goes to playing, and one with none goes to external.
 */
package com.dallatia.worldwave

import androidx.compose.runtime.MutableState

internal class StationClickAction(
    private val station: Station,
    private val lastStation: MutableState<String?>,
    private val playing: MutableState<Station?>,
    private val external: MutableState<Station?>
) : () -> Unit {
    override fun invoke() {
        lastStation.value = station.id
        if (station.urls.isNotEmpty()) {
            playing.value = station
        } else {
            external.value = station
        }
    }
}
