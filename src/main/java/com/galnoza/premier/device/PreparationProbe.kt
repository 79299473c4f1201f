/*
 * Checks whether the device is ready for the assistant, reporting speech readiness in stages
 * through a callback. start first reports CHECKING, then prepares speech output and reports READY
 * or UNAVAILABLE, either when the engine answers or when an eight second timeout fires. A
 * generation counter, bumped by close, makes results from a replaced or finished run go silent.
 * read gathers the other permission and capability checks each time it is called.
 */
package com.galnoza.premier.device

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer

import com.galnoza.premier.assistant.PremierAssistantService
import com.galnoza.premier.core.DeviceReadiness
import com.galnoza.premier.core.TtsReadiness
import com.galnoza.premier.voice.AndroidSpeech
import com.galnoza.premier.voice.OfflineWakeModel

class PreparationProbe(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var speech: AndroidSpeech? = null
    /**
     * Each close increments this value, and every start captures it, so a mismatch marks a run as
     * stale.
     */
    private var generation = 0L

    fun start(guidance: String? = null, callback: (DeviceReadiness) -> Unit) {
        // A new start cancels any earlier run before taking its token, so only one probe reports
        // at a time.
        close()
        val token = generation
        callback(read(context, TtsReadiness.CHECKING))
        // Only the probe run that is still current may report its result.
        fun finishTts(ready: Boolean) {
            if (token != generation) return
            // Closing here bumps the generation, so a later timeout or engine callback from this
            // same run cannot report a second time.
            close()
            callback(read(context, if (ready) TtsReadiness.READY else TtsReadiness.UNAVAILABLE))
        }
        val engine = AndroidSpeech(context, handler)
        speech = engine
        val timeout = Runnable { finishTts(false) }
        handler.postDelayed(timeout, 8_000)
        try {
            engine.prepare { ready ->
                if (token != generation) return@prepare
                // The timeout is removed before guidance is spoken, so speaking itself has no time
                // limit. READY is reported once before speaking and again after speaking ends.
                handler.removeCallbacks(timeout)
                if (ready && guidance != null) {
                    callback(read(context, TtsReadiness.READY))
                    engine.speak(guidance) { finishTts(true) }
                    return@prepare
                }
                finishTts(ready)
            }
        } catch (_: RuntimeException) {
            finishTts(false)
        }
    }

    fun close() {
        generation += 1
        // The handler is shared with the speech engine, so this drops every pending callback and
        // message on it, the timeout included.
        handler.removeCallbacksAndMessages(null)
        val current = speech
        speech = null
        current?.close()
    }

    companion object {
        /**
         * Each system query is guarded so that any throw counts as false. On-device recognition is
         * checked only on Android S or later. Arguments are positional, so they must keep the
         * constructor's order.
         */
        fun read(context: Context, tts: TtsReadiness): DeviceReadiness {
            fun permitted(permission: String): Boolean =
                PhoneActions.permitted(context, permission)

            val assistantReady = try {
                PremierAssistantService.active(context)
            } catch (_: Throwable) {
                false
            }
            val sdkOnDeviceRecognition = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                try {
                    SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
                } catch (_: Throwable) {
                    false
                }
            val recognizerAvailable = try {
                SpeechRecognizer.isRecognitionAvailable(context)
            } catch (_: Throwable) {
                false
            }
            val networkRecognitionEnabled = LocalSettings(context).allowNetworkRecognition
            val wakeModelReady = OfflineWakeModel.isPrepared()
            val phonePermission = permitted(Manifest.permission.READ_PHONE_STATE)
            return DeviceReadiness(
                permitted(Manifest.permission.RECORD_AUDIO),
                permitted(Manifest.permission.READ_CONTACTS),
                permitted(Manifest.permission.CALL_PHONE),
                assistantReady,
                sdkOnDeviceRecognition,
                recognizerAvailable,
                networkRecognitionEnabled,
                tts,
                false,
                wakeModelReady,
                phonePermission,
                false,
                false,
            )
        }
    }
}
