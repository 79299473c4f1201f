/*
 * WakeCaptureSession reads result() only after accept returns true for a chunk.
 */
package com.galnoza.premier.voice

interface WakeAudioDecoder : AutoCloseable {
    fun accept(buffer: ShortArray, length: Int): Boolean
    fun result(): String
}
