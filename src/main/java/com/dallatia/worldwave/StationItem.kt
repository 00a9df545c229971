/*
 * Draws one station tile for a lazy list row, given the row's index into items. It records whether
 * the scope and index changed and skips the body when allowed. Otherwise it builds a status line,
 * reuses or rebuilds the remembered focus rules and click action, and passes them to Tile. Reading
 * the mode and last-station states here ties the tile to their updates.
 */
package com.dallatia.worldwave

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

class StationItem(
    private val items: List<Any?>,
    private val visible: List<Station>,
    private val firstStationFocus: FocusRequester,
    private val first: FocusRequester,
    private val stationFocus: FocusRequester,
    private val mode: MutableState<String>,
    private val lastStation: MutableState<String?>,
    private val playing: MutableState<Station?>,
    private val external: MutableState<Station?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Mark whether the scope and the index changed since the last composition
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(lazyItemScope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // With the scope marked 2, the index marked 16 and bit 0x80 set, dirty masked by 0x93
        // equals 0x92, so the first argument is false and the composer may skip to the group end.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException when the item at index isn't a Station.
            val station = items[index] as Station
            // Paired with endReplaceGroup below on every path through the body.
            composer.startReplaceGroup(-2069437761)
            sourceInformation(composer, "CN(s)*169@11827L12,169@11948L67,169@11429L586:MainActivity.kt#jlcf80")
            // Example: no urls, one YouTube link and geo true gives "YouTube • Opens in YouTube •
            // May be region restricted". With urls and mode "radio" the line starts "LIVE •
            // Audio", and any other mode gives "Video".
            val status = when {
                station.urls.isEmpty() && station.youtube.isNotEmpty() -> "YouTube • Opens in YouTube"
                station.urls.isEmpty() -> "Stream unavailable"
                else -> "LIVE • ${if (mode.value == "radio") "Audio" else "Video"}"
            } + if (station.geo) " • May be region restricted" else ""
            // The two remembered values come from slots in this fixed order, so reordering or
            // conditionally skipping one block would hand each the other's value.
            sourceInformationMarkerStart(composer, 903087430, "CC(remember):MainActivity.kt#9igjgp")
            val firstChanged = composer.changed(first)
            var focusRules = composer.rememberedValue()
            // Rebuilt only when first changes or nothing is remembered yet.
            if (firstChanged || focusRules === Composer.Empty) {
                focusRules = FirstFocusProperties(first)
                composer.updateRememberedValue(focusRules)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 903091357, "CC(remember):MainActivity.kt#9igjgp")
            val stationChanged = composer.changedInstance(station)
            var onClick = composer.rememberedValue()
            // Rebuilt only for a different station instance; the captured state holders are not
            // compared.
            if (stationChanged || onClick === Composer.Empty) {
                onClick = StationClickAction(station, lastStation, playing, external)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // Station equality is by value, and an empty visible list attaches no first requester.
            // A null last-station value never matches a station id.
            @Suppress("UNCHECKED_CAST")
            Tile(
                title = station.name,
                detail = status,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(86.dp)
                    .then(if (station == visible.firstOrNull()) Modifier.focusRequester(firstStationFocus) else Modifier)
                    .focusProperties(focusRules as FocusProperties.() -> Unit)
                    .then(if (station.id == lastStation.value) Modifier.focusRequester(stationFocus) else Modifier),
                logo = station.logo,
                enabled = true,
                onClick = onClick as () -> Unit,
                composer = composer,
                changed = 24576,
                mask = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached when the flags show nothing changed; the previous tile stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
