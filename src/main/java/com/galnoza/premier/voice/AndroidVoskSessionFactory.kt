/*
 * Builds an offline wake-word capture session by pairing a decoder from OfflineWakeModel with a 16
 * kHz mono 16-bit microphone recorder wrapped as a WakeAudioInput. The recorder is sized and
 * checked before anything is returned. If any step fails, the recorder and the decoder are both
 * released before the error is rethrown, so the caller is left holding neither. On success, both
 * are handed to a WakeCaptureSession, which reaches the microphone through the start, read, stop
 * and close calls defined here.
 */
package com.galnoza.premier.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException

class AndroidVoskSessionFactory : OfflineWakeSessionFactory {
    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    override fun create(onResult: (String) -> Unit, onError: (Throwable) -> Unit): OfflineWakeSession {
        val decoder = OfflineWakeModel.newDecoder()
        var audio: AudioRecord? = null
        try {
            val minimum = AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // A zero or negative size means the device rejects this rate, channel or encoding
            // combination.
            if (minimum <= 0) throw IOException("Unsupported microphone format")
            // The buffer is at least 12800 bytes, which is 0.4 seconds at 16000 samples per second
            // and 2 bytes per sample.
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, 12800),
            )
            // The recorder is assigned before the state check so that the catch block can release
            // one that failed to initialize.
            audio = recorder
            if (recorder.state != AudioRecord.STATE_INITIALIZED) throw IOException("Microphone unavailable")

            return WakeCaptureSession(
                audio = object : WakeAudioInput {
                    override fun start() {
                        recorder.startRecording()
                        // startRecording can return without recording, so the state is checked
                        // explicitly.
                        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            throw IOException("Microphone did not start")
                        }
                    }

                    // A blocking read waits to fill the buffer and returns the number of shorts
                    // read or a negative error code.
                    override fun read(buffer: ShortArray) =
                        recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)

                    override fun stop() {
                        // Calling stop only while recording avoids stopping a recorder that never
                        // started.
                        if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                            recorder.stop()
                        }
                    }

                    override fun close() = recorder.release()
                },
                decoder = decoder,
                onResult = onResult,
                onError = onError,
            )
        } catch (error: Throwable) {
            runCatching { audio?.release() }
            decoder.close()
            throw error
        }
    }
}
