/*
 * Drives the wake-word pipeline with scripted audio. Audio acts as both microphone and decoder:
 * each queued string becomes one read and one final result, so a test decides exactly what
 * VoskWakeEngine hears. Ready delegates everything to that engine except readiness, which lets
 * VoiceRuntime start wake without the Korean model. The tests cover single wakes, read failures
 * with back-off, a wake word cutting off speech, pausing during a call, and Porcupine refusing its
 * key.
 */
package com.galnoza.premier.voice

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import com.galnoza.premier.PhoneTest
import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.device.LocalSettings
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class WakeEngineTest : PhoneTest() {
    /** The microphone and decoder, fed by the test: each heard line is one final decoder result. */
    private class Audio : WakeAudioInput, WakeAudioDecoder {
        /**
         * read blocks in take until the test queues a line, so the engine never reads ahead of the
         * test.
         */
        private val frames = LinkedBlockingQueue<String>()
        private var current = ""
        fun hear(json: String) = frames.put(json)
        /**
         * An empty line makes read return 0, which the engine reports as WakeFailure.IO.
         */
        fun fail() = frames.put("")
        override fun start() = Unit
        override fun read(buffer: ShortArray): Int {
            current = frames.take()
            return if (current.isEmpty()) 0 else buffer.size
        }
        override fun stop() = Unit
        override fun close() = Unit
        /**
         * Every read is accepted as final, so result returns the line that was just read.
         */
        override fun accept(buffer: ShortArray, length: Int) = true
        override fun result() = current
    }

    /** The Korean model can't be prepared here, so only its readiness is stood in for. */
    private class Ready(engine: WakeDetector) : WakeDetector by engine {
        override fun readiness() = WakeStatus.CONFIGURED
    }

    private val audio = Audio()
    /**
     * Three words at confidence 0.9 with gaps of 0.02 s and 0.05 s, spanning 0.1 to 1.0 s, all
     * within the limits WakeRulesTest checks.
     */
    private val wakeWord = """{"text":"왕 눈 아","result":[{"word":"왕","conf":0.9,"start":0.1,"end":0.4},""" +
        """{"word":"눈","conf":0.9,"start":0.42,"end":0.7},{"word":"아","conf":0.9,"start":0.75,"end":1.0}]}"""
    private lateinit var engine: VoskWakeEngine
    private lateinit var runtime: VoiceRuntime

    @Before
    fun wakeOn() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        LocalSettings(app).wakeEnabled = true
        engine = VoskWakeEngine(app, Handler(Looper.getMainLooper()), object : OfflineWakeSessionFactory {
            override fun create(onResult: (String) -> Unit, onError: (Throwable) -> Unit) =
                WakeCaptureSession(audio, audio, onResult, onError)
        })
        // idle is a no-op here.
        runtime = VoiceRuntime(app, wake = Ready(engine), idle = {})
    }

    @After
    fun closeRuntime() = runtime.close()

    private fun idleFor(millis: Long) {
        // Advances main-looper time by the given milliseconds, then settles, so delayed retries
        // and call polling can be stepped through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    @Test
    fun engineWakesOnceOnAnAcceptedResultAndReportsReadFailures() {
        var wakes = 0
        var failures = 0
        assertTrue(engine.start({ wakes++ }, { failures++ }))
        // Text with no per-word results is not accepted, so no wake follows.
        audio.hear("""{"text":"왕눈이"}""")
        settle()
        assertEquals(0, wakes)
        audio.hear(wakeWord)
        audio.hear(wakeWord)
        settle()
        // Two wake words were queued but only one wake fired: after accepting, the engine does not
        // wake again until it is started again.
        assertEquals(1, wakes)
        assertTrue(engine.start({ wakes++ }, { failures++ }))
        audio.fail()
        settle()
        assertEquals(1, failures)
        // After the restart, a failed read reaches the failure callback and is recorded as IO.
        assertEquals(WakeFailure.IO, engine.lastFailure)
    }

    @Test
    fun wakeWordOpensASession() {
        runtime.startWake()
        settle()
        assertEquals(WakeStatus.LISTENING, PremierStatus.current.wake)
        audio.hear(wakeWord)
        settle()
        assertTrue(spoken().single().startsWith("네, 말씀하세요."))
    }

    @Test
    fun readFailuresAreRetriedWithBackOffThenWakeTurnsOff() {
        runtime.startWake()
        settle()
        // The retry delays double: 1, 2, then 4 seconds. At 100 ms before each delay wake is still
        // recovering, and at the full delay it is listening again.
        for (delay in listOf(1_000L, 2_000L, 4_000L)) {
            audio.fail()
            settle()
            assertEquals(WakeStatus.RECOVERING, PremierStatus.current.wake)
            idleFor(delay - 100)
            assertEquals(WakeStatus.RECOVERING, PremierStatus.current.wake)
            idleFor(100)
            assertEquals(WakeStatus.LISTENING, PremierStatus.current.wake)
        }
        audio.fail()
        settle()
        // A fourth failure in a row ends the retries, shows the IO guidance and saves wakeEnabled
        // as false.
        assertEquals(WakeStatus.FAILED, PremierStatus.current.wake)
        assertEquals(WakeFailure.IO.guidance, PremierStatus.current.detail)
        assertFalse(LocalSettings(app).wakeEnabled)
    }

    @Test
    fun wakeWordWhileSpeakingCancelsTheRequest() {
        // Cutting off speech with the wake word works only when interruptEnabled is set.
        LocalSettings(app).interruptEnabled = true
        runtime.startWake()
        settle()
        audio.hear(wakeWord)
        settle()
        spoken()
        // From here the phone's voice never finishes, so the answer is still being spoken.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null)
        say("도움말")
        assertTrue(PremierStatus.current.canInterrupt)
        audio.hear(wakeWord)
        settle()
        // The wake word cancels the pending answer and reports the cancellation instead of opening
        // a new session.
        assertEquals(listOf("진행 중인 요청을 취소했어요."), spoken())
        assertEquals("왕눈이 안내", PremierStatus.current.title)
    }

    @Test
    fun callPausesWakeListeningAndItResumesAfterTheCall() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        runtime.startWake()
        audio.hear(wakeWord)
        settle()
        say("김철수에게 전화해 줘")
        say("네")
        assertEquals("tel:01023456789", phone.opened.single().data.toString())
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Within a second of the call starting, wake is paused and the status says why.
        telecom.setIsInCall(true)
        idleFor(1_000)
        assertEquals("통화 중에는 왕눈이가 쉬어요", PremierStatus.current.title)
        assertEquals(WakeStatus.PAUSED, PremierStatus.current.wake)
        telecom.setIsInCall(false)
        idleFor(1_000)
        // After the call ends, wake first waits for a second before it listens again.
        assertTrue(PremierStatus.current.waitingForCall)
        idleFor(1_000)
        assertEquals(WakeStatus.LISTENING, PremierStatus.current.wake)
    }

    @Test
    fun porcupineEngineIsRefusedItsKey() {
        val porcupine = PorcupineWakeEngine(app, Handler(Looper.getMainLooper()))
        // With Porcupine's builder always refusing, start returns false and readiness reports the
        // missing key.
        assertFalse(porcupine.start({}, {}))
        assertEquals(WakeFailure.KEY, porcupine.lastFailure)
        assertEquals(WakeStatus.KEY_MISSING, porcupine.readiness())
    }
}
