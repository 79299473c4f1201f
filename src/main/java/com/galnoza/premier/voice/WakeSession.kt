/*
 * Contract for a wake session that is started, stopped and finally deleted.
 */
package com.galnoza.premier.voice

import ai.picovoice.porcupine.PorcupineException

interface WakeSession {
    @Throws(PorcupineException::class)
    fun start()

    @Throws(PorcupineException::class)
    fun stop()

    fun delete()
}
