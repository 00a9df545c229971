/*
 * The clickable tile of every list: a title, an optional detail line and an optional logo loaded
 * from its URL. Tile is the lowered form the item classes call, with their Composer, change flags
 * and default mask (2 detail, 8 logo and 16 enabled take their defaults null, null and true).
 */
package com.dallatia.worldwave

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val logoClient = OkHttpClient()

fun Tile(
    title: String,
    detail: String?,
    modifier: Modifier,
    logo: String?,
    enabled: Boolean,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
    mask: Int,
) {
    val content: @Composable () -> Unit = {
        TileContent(
            title,
            if (mask and 2 != 0) null else detail,
            modifier,
            if (mask and 8 != 0) null else logo,
            if (mask and 16 != 0) true else enabled,
            onClick,
        )
    }
    // The content lambda tracks its own changes, so the caller's flags are not handed on.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 0)
}

@Composable
fun TileContent(
    title: String,
    detail: String?,
    modifier: Modifier,
    logo: String?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val image by produceState<ImageBitmap?>(null, logo) { value = logo?.let { loadLogo(it) } }
    Row(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFFFFC107) else Color(0xFF263238))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        image?.let { Image(it, title, Modifier.size(64.dp)) }
        val color = if (focused) Color.Black else Color.White
        Column {
            BasicText(title, style = TextStyle(color, 18.sp))
            detail?.let { BasicText(it, style = TextStyle(color, 13.sp)) }
        }
    }
}

// A logo that cannot be fetched or decoded shows no image.
private suspend fun loadLogo(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        logoClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val bytes = response.body!!.bytes()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }.getOrNull()
}
