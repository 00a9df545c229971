/*
 * Draws one tile of the letter filter row in a lazy list slot. It reads the letter at the given
 * index and sizes the tile. It caches a click action that sets filter to that letter and clears
 * query.
 */
package com.dallatia.worldwave

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp

class LetterItemContent(
    private val items: List<String>,
    private val filter: MutableState<String>,
    private val query: MutableState<String>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Change flags for the scope and index parameters, as the Compose compiler tracks them
        var dirty = changed
        // When the caller leaves the scope bits (mask 6) unset, composer.changed fills them in: 4
        // means changed, 2 unchanged. The index bits (mask 0x30) work the same way, with 32 and
        // 16.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty masked by 0x93 equals 146, that is when bits 2, 16
        // and 128 are set and bit 1 is clear. Example: changed 0, scope unchanged and index
        // changed give dirty 34, which masks to 2, so the body runs. dirty and 1 goes in as the
        // second argument.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val letter = items[index]
            composer.startReplaceGroup(-1848760871)
            sourceInformation(composer, "CN(letter)*129@8048L24,129@7963L109:MainActivity.kt#jlcf80")
            // The All tile is 66 dp wide and other letters are 52 dp; all tiles are 48 dp tall.
            val modifier = Modifier.width(if (letter == "All") 66.dp else 52.dp).height(48.dp)
            sourceInformationMarkerStart(composer, 1602933173, "CC(remember):MainActivity.kt#9igjgp")
            // The click lambda is rebuilt only when filter, letter or query differs from the value
            // stored last time, or when the slot is still empty. Otherwise the same instance is
            // reused across recompositions.
            val invalid = composer.changed(filter) or composer.changed(letter) or composer.changed(query)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = {
                    filter.value = letter
                    query.value = ""
                }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            Tile(letter, null, modifier, null, false, onClick as () -> Unit, composer, 0, 26)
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
