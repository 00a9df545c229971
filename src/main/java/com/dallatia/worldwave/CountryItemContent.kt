/*
 * Draws one country tile in a lazy grid slot and wires up its selection. The tile shows the flag
 * and name and carries the focus requester when it is the first visible country. A click stores
 * the code in selected and in prefs, switches screen to home and resets the search. The index
 * reads items, while the focus check reads visible; these are two separate lists.
 */
package com.dallatia.worldwave

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import android.content.SharedPreferences

class CountryItemContent(
    private val items: List<Country>,
    private val visible: List<Country>,
    private val first: FocusRequester,
    private val selected: MutableState<String>,
    private val prefs: SharedPreferences,
    private val screen: MutableState<String>,
    private val query: MutableState<String>,
    private val filter: MutableState<String>
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Change flags for the scope and index parameters, as the Compose compiler tracks them
        var dirty = changed
        // Same flag scheme as the letter tile. For scope, 4 means changed and 2 unchanged; for
        // index, 32 means changed and 16 unchanged. They are filled in only when the caller left
        // them unset.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty masked by 0x93 is 146. Example: changed 0 with scope
        // and index both unchanged gives dirty 18, which masks to 18, not 146, so the body still
        // runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            val country = items[index]
            composer.startReplaceGroup(1186768569)
            sourceInformation(composer, "CN(c)*135@8703L102,135@8564L241:MainActivity.kt#jlcf80")
            // Flag and name are separated by two spaces.
            val label = "${country.flag}  ${country.name}"
            // At most one tile gets focusRequester(first): the one equal to the first visible
            // country, using Country equality. If visible is empty, no tile gets it.
            val modifier = Modifier
                .height(82.dp)
                .then(if (country == visible.firstOrNull()) Modifier.focusRequester(first) else Modifier)
            sourceInformationMarkerStart(composer, 1146665823, "CC(remember):MainActivity.kt#9igjgp")
            // prefs is checked with changedInstance, by identity, while country and the state
            // holders use changed. Any difference, or an empty slot, rebuilds the click lambda.
            val invalid = composer.changed(selected) or composer.changed(country) or
                composer.changedInstance(prefs) or composer.changed(screen) or
                composer.changed(query) or composer.changed(filter)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                // The code is written to prefs under "country" with apply, which saves in the
                // background. The screen then returns home with an empty query, and filter goes
                // back to "All", the same value the wide letter tile sets.
                onClick = {
                    selected.value = country.code
                    prefs.edit().putString("country", country.code).apply()
                    screen.value = "home"
                    query.value = ""
                    filter.value = "All"
                }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            Tile(label, null, modifier, null, false, onClick as () -> Unit, composer, 0, 26)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When skipped, the content composed earlier for this group is kept as it is.
        composer.skipToGroupEnd()
    }
}
