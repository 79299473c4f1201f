/*
 * Turns four readiness flags into a single WakeStatus.
 */
package com.galnoza.premier.core

object WakeReadiness {
    /**
     * The checks run in a fixed order and the first false flag decides, so microphone=false with
     * models=false gives MICROPHONE_REQUIRED.
     */
    fun check(
        enabled: Boolean,
        microphone: Boolean,
        key: Boolean,
        models: Boolean
    ): WakeStatus = when {
        !enabled -> WakeStatus.DISABLED
        !microphone -> WakeStatus.MICROPHONE_REQUIRED
        !key -> WakeStatus.KEY_MISSING
        !models -> WakeStatus.MODEL_MISSING
        else -> WakeStatus.CONFIGURED
    }
}
