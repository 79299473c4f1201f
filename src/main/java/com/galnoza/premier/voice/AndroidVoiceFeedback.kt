/*
 * Signals that listening has started with a short vibration and, if the local sound setting is on,
 * a beep from a tone generator that is created once, reused, and released by close.
 */
package com.galnoza.premier.voice

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import com.galnoza.premier.device.LocalSettings

class AndroidVoiceFeedback(private val context: Context) : VoiceFeedback {
    private var tone: ToneGenerator? = null

    override fun listening() {
        // Vibration failures are caught so the beep still plays.
        runCatching {
            context.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        if (!LocalSettings(context).soundFeedback) return
        runCatching {
            // Tone creation and playback failures are swallowed here too.
            val generator = tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 50).also { tone = it }
            generator.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
        }
    }

    override fun close() {
        tone?.release()
        tone = null
    }
}
