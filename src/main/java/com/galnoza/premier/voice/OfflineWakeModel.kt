/*
 * Loads a Vosk speech model from a bundled zip asset and builds wake decoders on it. The model is
 * installed under no-backup storage by an installer that checks it against a SHA-256 digest.
 * prepare must run off the main thread and holds preparationLock through the slow install and
 * load, while modelLock only briefly guards the shared model and generation. releasePrepared bumps
 * generation, so a prepare still in progress closes what it loaded instead of publishing it.
 * newDecoder needs a published model and throws IOException otherwise.
 */
package com.galnoza.premier.voice

import android.content.Context
import android.os.Looper
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import org.vosk.LibVosk
import org.vosk.Model
import org.vosk.Recognizer

object OfflineWakeModel {
    private val preparationLock = Any()
    private val modelLock = Any()
    private var model: Model? = null

    // Bumped on release so a preparation already in flight discards its result.
    private var generation = 0L
    fun isPrepared(): Boolean = synchronized(modelLock) { model != null }

    fun isInstalled(context: Context): Boolean = installer(context).isInstalled()

    fun prepare(context: Context) {
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Prepare the offline model on a worker"
        }
        synchronized(preparationLock) {
            // Returns at once if a model is already published, so repeated calls do no work;
            // otherwise it remembers the generation to compare at publish time.
            val preparedGeneration = synchronized(modelLock) {
                if (model != null) return
                generation
            }
            val appContext = context.applicationContext
            val directory = installer(appContext).install {
                context.assets.open("wake-model/$ARCHIVE")
            }
            // An interrupted worker stops here, before the costly native load.
            checkActive()
            LibVosk.vosk_set_log_level(-1)
            val loaded = Model(directory.absolutePath)
            // Stays false when preparation is interrupted or cancelled, so the finally block
            // closes the unpublished model; e.g. the snapshot is 3, a release meanwhile makes it
            // 4, and publishing is refused.
            var published = false
            try {
                checkActive()
                synchronized(modelLock) {
                    if (generation != preparedGeneration) throw InterruptedIOException(
                        "Preparation cancelled",
                    )
                    model = loaded
                    published = true
                }
            } finally {
                if (!published) loaded.close()
            }
        }
    }

    fun releasePrepared() {
        val old = synchronized(modelLock) {
            generation++
            model.also { model = null }
        }
        // The old model is closed outside modelLock; when nothing was loaded, only the bump
        // happens.
        old?.close()
    }

    internal fun newDecoder(): WakeAudioDecoder = synchronized(modelLock) {
        val current = model ?: throw IOException("Offline model not prepared")
        val recognizer = Recognizer(
            current,
            16000f,
            WangnunaWakeMatcher.grammar,
        )
        try {
            recognizer.setWords(true)
        } catch (failure: Exception) {
            recognizer.close()
            throw failure
        }
        object : WakeAudioDecoder {
            override fun accept(buffer: ShortArray, count: Int): Boolean = recognizer.acceptWaveForm(
                buffer,
                count,
            )

            override fun result(): String = recognizer.result

            override fun close() {
                recognizer.close()
            }
        }
    }

    private fun installer(context: Context) = OfflineModelInstaller(
        root = File(context.noBackupFilesDir, "offline-wake"),
        sha256 = SHA256,
        archiveRoot = MODEL,
    )

    const val ARCHIVE = "vosk-model-small-ko-0.22.zip"
    const val MODEL = "vosk-model-small-ko-0.22"
    const val SHA256 = "eea36124087fed26c59996a4761519458e3bd185e8ea9d9865ad8760c4a1d989"
}

internal fun checkActive() {
    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Model preparation cancelled")
}
