/*
 * Gives each Robolectric test a fresh StandInPhone and a reset PremierStatus beforehand, and
 * afterwards closes the launched activity, then the phone. launch keeps the scenario so onScreen
 * and settle can reach it. tap and say settle after acting, so a test reads results only once the
 * app is at rest.
 */
package com.galnoza.premier

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galnoza.premier.start.StandInPhone
import com.galnoza.premier.voice.PremierStatus
import com.galnoza.premier.voice.VoiceDisplay
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the app on the start's stand-in phone; the app's own statics are reset between tests. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var phone: StandInPhone
    private var screen: ActivityScenario<MainActivity>? = null

    @Before
    fun newPhone() {
        PremierStatus.current = VoiceDisplay()
        phone = StandInPhone(app)
    }

    @After
    fun endPhone() {
        screen?.close()
        phone.close()
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Compose is waited on only after launch, since the empty compose rule has no content before
     * an activity exists.
     */
    fun settle() = phone.settle { if (screen != null) compose.waitForIdle() }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { screen = it; settle() }

    fun <T> onScreen(block: (MainActivity) -> T): T {
        var result: T? = null
        // onActivity runs block on the main thread before returning, so result is set when read;
        // calling this before launch fails at screen!!.
        screen!!.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun tap(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performScrollTo().performClick()
        settle()
    }

    /** What the user says while the app listens; returns what the app then spoke. */
    fun say(words: String): List<String> {
        // Fails fast when no recognizer is awaiting words.
        check(phone.say(words)) { "The app isn't listening" }
        settle()
        return phone.spoken()
    }

    fun spoken() = phone.spoken()
}
