/*
 * Test helpers: a MockWebServer standing for the TVGarden and radio-browser services, and the steps
 * the app tests share.
 */
package com.dallatia.worldwave

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf

// A television screen of 960 by 540 dp.
const val TV = "w960dp-h540dp-television"

// Each path answers with its route: a String ("{base}" becomes the server's address), bytes or a
// MockResponse. Other paths, and every path while failing is set, give an error status.
class Services(private val routes: Map<String, Any>) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }
    val base = server.url("/").toString().trimEnd('/')
    val requested: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile var failing = false

    init {
        System.setProperty("worldwave.tvgarden", base)
        System.setProperty("worldwave.radiobrowser", "$base/%s")
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requested += request.path!!
        return when (val route = routes[request.path!!.substringBefore('?')].takeUnless { failing }) {
            is String -> MockResponse().setBody(route.replace("{base}", base))
            is ByteArray -> MockResponse().setBody(Buffer().write(route))
            is MockResponse -> route
            else -> MockResponse().setResponseCode(if (failing) 500 else 404)
        }
    }

    fun close() = server.shutdown()
}

// Idles the main looper (ExoPlayer and the catalog answer through it) until text shows.
fun AndroidComposeTestRule<*, *>.waitForText(text: String, seconds: Long = 30) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < deadline) { "\"$text\" did not show" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }
}

fun AndroidComposeTestRule<*, *>.chooseCountry(search: String, name: String) {
    onNode(hasSetTextAction()).performTextReplacement(search)
    onNodeWithText(name, substring = true).performClick()
}
