/*
 * The whole app: a country screen, a home screen listing the chosen country's TV channels or radio
 * stations, and the player. It holds the state the item classes take and hands each of them to its
 * lazy list. The chosen country is kept in SharedPreferences under "country".
 */
package com.dallatia.worldwave

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Shared with Player, so both screens draw white 20 sp text.
 */
internal val textStyle = TextStyle(Color.White, 20.sp)
private val space = Arrangement.spacedBy(8.dp)

@Composable
fun WorldWaveApp() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("worldwave", Context.MODE_PRIVATE) }
    val catalog = remember { Catalog(context) }
    val countries = remember { catalog.countries() }
    // Holds the saved country code, or an empty string when none was saved; empty opens the
    // country screen at start.
    val selected = remember { mutableStateOf(prefs.getString("country", null).orEmpty()) }
    // Takes "countries" or "home". A non-null playing value covers both with the player.
    val screen = remember { mutableStateOf(if (selected.value.isEmpty()) "countries" else "home") }
    val mode = remember { mutableStateOf("tv") }
    val filter = remember { mutableStateOf("All") }
    val query = remember { mutableStateOf("") }
    // While this stays null, the focus effect below goes straight to the first station.
    val lastStation = remember { mutableStateOf<String?>(null) }
    val playing = remember { mutableStateOf<Station?>(null) }
    val external = remember { mutableStateOf<Station?>(null) }
    // Attached both to the first country tile and to the change-country tile, and passed to
    // StationItem. The tests show that pressing left from a station lands on the change-country
    // tile.
    val first = remember { FocusRequester() }
    val firstStationFocus = remember { FocusRequester() }
    val stationFocus = remember { FocusRequester() }
    // null while the catalog loads; message holds a failing catalog's error.
    val stations = remember { mutableStateOf<List<Station>?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Keyed on country and mode, so every change clears the list and message, which shows
    // "Loading…", and fetches again. A fetch still running under old keys is cancelled.
    LaunchedEffect(selected.value, mode.value) {
        stations.value = null
        message.value = null
        if (selected.value.isEmpty()) return@LaunchedEffect
        try {
            stations.value = catalog.stations(mode.value, selected.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to toString for exceptions without a message. A server error shows, for
            // example, "Catalog unavailable (500)".
            message.value = e.message ?: e.toString()
        }
    }
    // Opens the first YouTube link of the chosen station in another activity, then resets the
    // value to null so that choosing the same station again restarts the effect. A station without
    // YouTube links starts nothing.
    LaunchedEffect(external.value) {
        external.value?.youtube?.firstOrNull()?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        external.value = null
    }
    // The letter applies to the start of the name and the query to any part of it, both ignoring
    // case. For example, filter "F" with query "fran" keeps "France" and drops "Gabon".
    fun matches(name: String) = (filter.value == "All" || name.startsWith(filter.value, ignoreCase = true)) &&
        name.contains(query.value, ignoreCase = true)

    Box(Modifier.fillMaxSize().background(Color(0xFF101820))) {
        val station = playing.value
        if (station != null) {
            // Clearing playing removes Player from the composition, which disposes it and shows
            // the list again.
            BackHandler { playing.value = null }
            Player(station, mode.value == "tv")
        } else if (screen.value == "countries") {
            // Back leaves the country screen only when a country is already chosen. On a first
            // start, back falls through to the system.
            BackHandler(selected.value.isNotEmpty()) { screen.value = "home" }
            Column(Modifier.padding(24.dp), verticalArrangement = space) {
                BasicText("Choose a country", style = textStyle)
                FilterBar(filter, query)
                val visible = countries.filter { matches(it.name) }
                val content = CountryItemContent(visible, visible, first, selected, prefs, screen, query, filter)
                LazyVerticalGrid(GridCells.Adaptive(240.dp), horizontalArrangement = space, verticalArrangement = space) {
                    items(
                        visible.size,
                        CountryItemsKeyWrapper({ (it as Country).code }, visible),
                        CountryItemsSpanWrapper({ _, _ -> GridItemSpan(1) }, visible),
                        CountryItemsContentTypeWrapper(CountryItemsDefaultKey, visible),
                    ) { content(this, it, currentComposer, 0) }
                }
            }
            // Keyed on Unit, so this runs once each time the country screen enters composition.
            // Waiting one frame lets the grid compose and attach first before focus is requested.
            LaunchedEffect(Unit) {
                withFrameNanos {}
                first.requestFocus()
            }
        } else {
            Row(Modifier.padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.width(260.dp), verticalArrangement = space) {
                    BasicText("WorldWave", style = textStyle)
                    val country = countries.firstOrNull { it.code == selected.value }
                    val wide = Modifier.fillMaxWidth()
                    // When the saved code has no Country entry, the raw code is shown instead of
                    // the flag and name.
                    TileContent(country?.run { "$flag  $name" } ?: selected.value, "Change country",
                        wide.focusRequester(first), null, true) {
                        // Resetting the query and the letter makes the full country grid show
                        // again.
                        screen.value = "countries"
                        query.value = ""
                        filter.value = "All"
                    }
                    // One tile per mode; the current mode's tile shows "On" as its detail.
                    for ((value, label) in listOf("tv" to "TV", "radio" to "Radio")) {
                        TileContent(label, if (mode.value == value) "On" else null, wide, null, true) { mode.value = value }
                    }
                }
                Column(verticalArrangement = space) {
                    FilterBar(filter, query)
                    val list = stations.value
                    // The message takes precedence over loading, and loading over the empty case.
                    // A list that loads but is filtered to nothing shows "No stations".
                    val visible = list.orEmpty().filter { matches(it.name) }
                    when {
                        message.value != null -> BasicText(message.value!!, style = textStyle)
                        list == null -> BasicText("Loading…", style = textStyle)
                        visible.isEmpty() -> BasicText("No stations", style = textStyle)
                    }
                    val item = StationItem(visible, visible, firstStationFocus, first, stationFocus, mode, lastStation, playing, external)
                    LazyColumn(state = listState, verticalArrangement = space) {
                        items(
                            visible.size,
                            NestedItemsKeyWrapper({ (it as Station).id }, visible),
                            IndexedContentType(NestedItemsDefaultKey, visible),
                        ) { item(this, it, currentComposer, 0) }
                    }
                    // Focus goes back to the station that was played, else to the first one.
                    if (visible.isNotEmpty()) LaunchedEffect(list) {
                        // Waits until the list has laid out at least one item, so that the station
                        // requesters are attached. Because the effect is keyed on list, a new
                        // filter alone does not move focus.
                        snapshotFlow { listState.layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
                        // Entering stationFocus fails when it is not attached, for example when
                        // the played station is filtered out, and focus then falls back to the
                        // first station.
                        if (lastStation.value == null || !stationFocus.requestFocus(FocusDirection.Enter)) firstStationFocus.requestFocus()
                    }
                }
            }
        }
    }
}

// The letter row ("All", A to Z) and the search field, shared by both lists.
@Composable
private fun FilterBar(filter: MutableState<String>, query: MutableState<String>) {
    // "All" followed by A to Z gives 27 letter tiles, built once.
    val letters = remember { listOf("All") + ('A'..'Z').map(Char::toString) }
    val content = LetterItemContent(letters, filter, query)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            letters.size,
            LetterItemsKeyWrapper({ it }, letters),
            LetterItemsContentTypeWrapper(LetterItemsDefaultKey, letters),
        ) { content(this, it, currentComposer, 0) }
    }
    // The gray "Search" placeholder is drawn under the field only while the query is empty.
    BasicTextField(
        query.value,
        { query.value = it },
        Modifier.width(480.dp).background(Color.White).padding(8.dp),
        textStyle = textStyle.copy(color = Color.Black),
        decorationBox = { field -> Box { if (query.value.isEmpty()) BasicText("Search", style = textStyle.copy(Color.Gray)); field() } },
    )
}
