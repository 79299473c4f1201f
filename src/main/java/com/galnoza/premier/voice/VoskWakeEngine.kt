/*
 * Runs offline wake-word detection through sessions built by an OfflineWakeSessionFactory and
 * reports to callers as a WakeDetector. Every start first stops any earlier session, then records
 * a generation number. Both session callbacks check that number after being posted to the handler,
 * so results from a stopped session are dropped. When the matcher accepts a final transcript, the
 * session is stopped before onWake runs. When an error arrives, it is classified into lastFailure
 * before onFailure runs.
 */
package com.galnoza.premier.voice

import android.Manifest
import android.content.Context
import android.os.Handler

import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions

class VoskWakeEngine(
    private val context: Context,
    private val handler: Handler,
    private val factory: OfflineWakeSessionFactory = AndroidVoskSessionFactory(),
) : WakeDetector {
    private var session: OfflineWakeSession? = null

    // Bumped on every stop so callbacks from an earlier session are ignored.
    private var generation: Long = 0
    override var lastFailure: WakeFailure? = null
        private set

    /**
     * The checks run in order, so a disabled setting reports DISABLED even when the microphone
     * permission or the model is also missing.
     */
    override fun readiness(): WakeStatus = when {
        !LocalSettings(context).wakeEnabled -> WakeStatus.DISABLED
        !PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO) -> WakeStatus.MICROPHONE_REQUIRED
        !OfflineWakeModel.isPrepared() -> WakeStatus.MODEL_MISSING
        else -> WakeStatus.CONFIGURED
    }

    override fun start(onWake: () -> Unit, onFailure: () -> Unit): Boolean {
        stop()
        lastFailure = null
        // The number is captured after stop() bumps the counter, so this session's callbacks match
        // only until the next stop.
        val currentGeneration = generation
        return try {
            session = factory.create(
                onResult = { text ->
                    handler.post {
                        if (generation == currentGeneration) {
                            val accepted = WangnunaWakeMatcher.acceptsFinal(text)
                            WakeDiagnostics.result(text, accepted)
                            if (accepted) {
                                stop()
                                onWake()
                            }
                        }
                    }
                },
                onError = { error ->
                    handler.post {
                        if (generation == currentGeneration) {
                            lastFailure = classify(error)
                            stop()
                            onFailure()
                        }
                    }
                },
            )
            // Startup failures are returned as false rather than reported through onFailure.
            // LinkageError is caught separately because it is not an Exception.
            session!!.start()
            true
        } catch (error: Exception) {
            lastFailure = classify(error)
            stop()
            false
        } catch (error: LinkageError) {
            lastFailure = WakeFailure.DEVICE
            stop()
            false
        }
    }

    override fun stop() {
        generation += 1
        val current = session
        session = null
        runCatching { current?.stop() }
    }

    private fun classify(error: Throwable): WakeFailure = when (error) {
        is SecurityException -> WakeFailure.PERMISSION
        is java.io.IOException -> WakeFailure.IO
        is LinkageError -> WakeFailure.DEVICE
        else -> WakeFailure.UNKNOWN
    }
}
