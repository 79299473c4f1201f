/*
 * Builds Porcupine wake sessions from locally stored settings: the access key plus the keyword and
 * model file paths, with sensitivity fixed at 0.6. Porcupine errors are passed to onFailure and
 * detections to onWake, and the returned session forwards start, stop and delete directly to the
 * built manager.
 */
package com.galnoza.premier.voice

import ai.picovoice.porcupine.PorcupineException
import ai.picovoice.porcupine.PorcupineManager
import android.content.Context
import com.galnoza.premier.device.LocalSettings

internal class PorcupineSessionFactory(private val context: Context) : WakeSessionFactory {
    @Throws(PorcupineException::class)
    override fun create(onWake: () -> Unit, onFailure: (Throwable) -> Unit): WakeSession {
        val settings = LocalSettings(context)
        val manager = PorcupineManager.Builder()
            .setAccessKey(settings.readKey())
            .setKeywordPath(settings.keywordFile.absolutePath)
            .setModelPath(settings.languageFile.absolutePath)
            .setSensitivity(0.6f)
            .setErrorCallback { onFailure(it) }
            .build(context) { onWake() }
        return object : WakeSession {
            @Throws(PorcupineException::class)
            override fun start() = manager.start()

            @Throws(PorcupineException::class)
            override fun stop() = manager.stop()
            override fun delete() = manager.delete()
        }
    }
}
