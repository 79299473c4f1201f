/*
 * Runs as a JUnit test so Robolectric can supply the Android runtime, and main invokes that test
 * through JUnitCore, exiting 0 or 1 by its outcome. run builds the StandInPhone, keeps the relay
 * open for the whole session and launches MainActivity inside it. Each command then acts on the
 * Compose tree or the phone, and the local settle prints new utterances and opened screens. The
 * scenario and relay are closed when input ends or quit is read.
 */
package com.galnoza.premier.start

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galnoza.premier.MainActivity
import com.galnoza.premier.stubs.RelayStandIn
import java.io.File
import java.security.SecureRandom
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity as Android does, on the stand-in phone, with the relay stand-in
 * on a free loopback port, then reads commands from standard input, one per line:
 * look · tap <text> · type <field label> <text> · allow · deny · say <words> · shot <file.png> · quit.
 * After each command the app runs until it settles, and what it spoke is printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val phone = StandInPhone(ApplicationProvider.getApplicationContext<Application>())
        // 32 random bytes in URL-safe base64 without padding give a 43-character token: 256 bits
        // at 6 bits per character, rounded up.
        val token = Base64.encodeToString(ByteArray(32).also(SecureRandom()::nextBytes), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        RelayStandIn(token).use { relay ->
            println("relay stand-in: ${relay.endpoint} · token: $token")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                var shown = 0
                fun settle() {
                    phone.settle { compose.waitForIdle() }
                    phone.spoken().forEach { println("🔊 $it") }
                    phone.opened.drop(shown).forEach { println("↗ opened: $it") }
                    shown = phone.opened.size
                }
                settle()
                println("ready: look · tap <text> · type <field label> <text> · allow · deny · say <words> · shot <file.png> · quit")
                while (true) {
                    val line = readlnOrNull()?.trim() ?: break
                    // For "type Search name Kim" the command is "type" and rest is "Search name
                    // Kim"; a line without a space leaves rest empty.
                    val command = line.substringBefore(' ')
                    val rest = line.substringAfter(' ', "").trim()
                    try {
                        // An empty command skips to the next line without settling. An
                        // AssertionError from a missing node prints its first line instead of
                        // ending the session.
                        when (command) {
                            "" -> continue
                            "quit" -> break
                            "look" -> texts().forEach(::println)
                            "tap" -> compose.onAllNodes(hasText(rest) and hasClickAction()).onFirst().performScrollTo().performClick()
                            "type" -> type(rest)
                            "allow", "deny" -> scenario.onActivity {
                                // Permission and role requests are answered on the activity, since
                                // the pending request is held in its shadow.
                                if (!phone.answer(it, command == "allow")) println("(no request is pending)")
                            }
                            "say" -> if (!phone.say(rest)) println("(the app isn't listening)")
                            "shot" -> scenario.onActivity { shot(it, File(rest)) }
                            else -> println("(unknown command: $command)")
                        }
                    } catch (failure: AssertionError) {
                        println("(${failure.message?.lineSequence()?.firstOrNull()})")
                    }
                    settle()
                }
            }
        }
    }

    /**
     * Walks the unmerged semantics tree depth first, listing each editable field's text in
     * brackets and each text entry; a node with both gives two lines.
     */
    private fun texts(): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return lines
    }

    /** The field label may hold spaces: the longest leading words that name a field win. */
    private fun type(rest: String) {
        val words = rest.split(' ')
        // Example: "Search name Kim" first tries label "Search name" with text "Kim", then
        // "Search" with "name Kim". At least one word always remains for the text, so a single
        // word finds no field.
        for (split in words.size - 1 downTo 1) {
            val field = compose.onAllNodes(hasSetTextAction() and hasText(words.take(split).joinToString(" ")))
            if (field.fetchSemanticsNodes().isNotEmpty()) {
                field.onFirst().performScrollTo().performTextReplacement(words.drop(split).joinToString(" "))
                return
            }
        }
        println("(no field is labelled so)")
    }

    private fun shot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; a view not yet laid out has zero width,
        // and createBitmap throws.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}

fun main() {
    // Runs the one test; each failure's stack trace goes to standard error.
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
