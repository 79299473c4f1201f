/*
 * VoskWakeEngine implements this contract. lastFailure defaults to null for detectors that record
 * no failure.
 */
package com.galnoza.premier.voice

import com.galnoza.premier.core.WakeStatus

interface WakeDetector {
    fun readiness(): WakeStatus
    fun start(onWake: () -> Unit, onFailure: () -> Unit): Boolean
    fun stop()
    val lastFailure: WakeFailure? get() = null
}
