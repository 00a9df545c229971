/*
 * The README's start command: starts MainActivity on a television, takes the steps given in
 * -Dworldwave.steps (separated by "|": "search:TEXT" types into the search field, any other step
 * clicks the first node showing that text), then saves the screen to -Dworldwave.screenshot and prints
 * the texts it shows and an activity it started. Not one of the tests: run it with -Dtest=StartApp.
 */
package com.dallatia.worldwave

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun settle() {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.mainClock.advanceTimeBy(200)
            Thread.sleep(100)
        }
        rule.waitForIdle()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)

    @Test fun start() {
        settle()
        System.getProperty("worldwave.steps").orEmpty().split("|").filter(String::isNotEmpty).forEach {
            if (it.startsWith("search:")) {
                rule.onNode(hasSetTextAction()).performTextReplacement(it.removePrefix("search:"))
            } else {
                rule.onAllNodesWithText(it, substring = true).onFirst().performClick()
            }
            settle()
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File(System.getProperty("worldwave.screenshot", "screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        shadowOf(rule.activity).nextStartedActivity?.let { println("Started ${it.action} ${it.dataString}") }
    }
}
