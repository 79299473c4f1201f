/*
 * Runs a single capture pass. start opens the audio input and spawns a worker thread that reads
 * 3,200-sample chunks, feeds them to the decoder and passes each final text to onResult. The
 * stopped flag silences both callbacks once stop has run. The released flag makes sure the decoder
 * and input are closed exactly once, either by the worker on exit or by stop when no worker
 * exists.
 */
package com.galnoza.premier.voice

import java.io.IOException

class WakeCaptureSession(
    private val audio: WakeAudioInput,
    private val decoder: WakeAudioDecoder,
    private val onResult: (String) -> Unit,
    private val onError: (Throwable) -> Unit,
) : OfflineWakeSession {
    private val stopped = java.util.concurrent.atomic.AtomicBoolean(false)
    private val released = java.util.concurrent.atomic.AtomicBoolean(false)
    private var worker: Thread? = null

    @Synchronized
    @Throws(IOException::class)
    override fun start() {
        // A second start, or a start after stop, throws IllegalStateException because neither flag
        // is ever reset.
        check(!stopped.get() && worker == null) { "Session already started or stopped" }
        try {
            audio.start()
            worker = Thread({
                try {
                    val buffer = ShortArray(3_200)
                    while (!stopped.get()) {
                        val count = audio.read(buffer)
                        // The flag is rechecked after the blocking read because stop may have
                        // stopped the input while read was waiting.
                        if (stopped.get()) break
                        if (count <= 0) throw IOException("Microphone read failed")
                        WakeDiagnostics.audio(buffer, count)
                        if (decoder.accept(buffer, count)) {
                            val text = decoder.result()
                            if (!stopped.get()) onResult(text)
                        }
                    }
                } catch (error: Exception) {
                    if (!stopped.get()) onError(error)
                } catch (error: LinkageError) {
                    if (!stopped.get()) onError(error)
                } finally {
                    stopped.set(true)
                    runCatching { audio.stop() }
                    release()
                }
            }, "galnoza-offline-wake").also(Thread::start)
        } catch (error: Throwable) {
            // Reached when audio.start or thread creation fails. Cleanup happens here, and the
            // error is rethrown to VoskWakeEngine's catch blocks.
            stopped.set(true)
            runCatching { audio.stop() }
            release()
            throw error
        }
    }

    @Synchronized
    override fun stop() {
        if (stopped.compareAndSet(false, true)) {
            runCatching { audio.stop() }
        }
        worker?.interrupt()
        // A running worker releases resources itself when it exits.
        if (worker == null) release()
    }

    private fun release() {
        if (released.compareAndSet(false, true)) {
            runCatching { decoder.close() }
            runCatching { audio.close() }
        }
    }
}
