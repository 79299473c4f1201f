/*
 * Runs at most one wake session at a time and reports readiness from the wake setting, microphone
 * permission, a non-blank key and installed models. start first tears down any earlier session,
 * then creates a new one. That session's callbacks are reposted to the handler and dropped unless
 * generation still matches, so late events from a replaced session are ignored. Any failure is
 * recorded in lastFailure.
 */
package com.galnoza.premier.voice

import android.Manifest
import android.content.Context
import android.os.Handler
import com.galnoza.premier.core.WakeReadiness
import com.galnoza.premier.core.WakeStatus
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.device.PhoneActions

class PorcupineWakeEngine(
    private val context: Context,
    private val handler: Handler,
    private val factory: WakeSessionFactory = PorcupineSessionFactory(context),
) : WakeDetector {
    private var manager: WakeSession? = null
    private var generation = 0L
    override var lastFailure: WakeFailure? = null
        private set

    override fun readiness(): WakeStatus {
        val settings = LocalSettings(context)
        return WakeReadiness.check(
            enabled = settings.wakeEnabled,
            microphone = PhoneActions.permitted(context, Manifest.permission.RECORD_AUDIO),
            key = settings.readKey().isNotBlank(),
            models = settings.hasModels,
        )
    }

    override fun start(onWake: () -> Unit, onFailure: () -> Unit): Boolean {
        stop()
        lastFailure = null
        // Captured per start; e.g. start sees 4, a later stop makes it 5, and a queued wake from
        // this session then compares 5 with 4 and is dropped.
        val current = generation
        return try {
            manager = factory.create(
                onWake = { handler.post { if (generation == current) onWake() } },
                onFailure = { error ->
                    handler.post {
                        if (generation == current) {
                            lastFailure = WakeFailure.from(error)
                            // This also bumps generation, so nothing more from the failed session
                            // is delivered.
                            stop()
                            onFailure()
                        }
                    }
                },
            )
            manager!!.start()
            true
        } catch (error: Exception) {
            lastFailure = WakeFailure.from(error)
            stop()
            false
        } catch (error: LinkageError) {
            lastFailure = WakeFailure.from(error)
            stop()
            false
        }
    }

    override fun stop() {
        generation++
        val stopping = manager
        manager = null
        // Errors from stop and delete are swallowed, so teardown always completes.
        stopping?.run {
            runCatching { stop() }
            runCatching { delete() }
        }
    }
}
