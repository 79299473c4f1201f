/*
 * A read count of zero or less ends a WakeCaptureSession with an error.
 */
package com.galnoza.premier.voice

import java.io.IOException

interface WakeAudioInput : AutoCloseable {
    @Throws(IOException::class)
    fun start()
    fun read(buffer: ShortArray): Int
    fun stop()
}
