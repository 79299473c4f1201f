/*
 * Builds a WakeSession wired to callbacks for a detected wake and for failures.
 */
package com.galnoza.premier.voice

import ai.picovoice.porcupine.PorcupineException

fun interface WakeSessionFactory {
    @Throws(PorcupineException::class)
    fun create(onWake: () -> Unit, onFailure: (Throwable) -> Unit): WakeSession
}
