/*
 * Immutable state machine for easy start, where each transition returns a new EasyStartFlow.
 * request enters PREPARING or PERMISSION. permissionResult resolves a pending PERMISSION, refresh
 * maps device readiness to a phase, and canLaunch gates the call to launched.
 */
package com.galnoza.premier.core

data class EasyStartFlow(
    val phase: EasyStartPhase = EasyStartPhase.IDLE,
    val requested: Boolean = false,
) {
    fun request(microphone: Boolean, blocked: Boolean): EasyStartFlow = when {
        microphone -> EasyStartFlow(EasyStartPhase.PREPARING, true)
        // A blocked permission goes straight to SETTINGS with requested false, so refresh and
        // canLaunch ignore this state.
        blocked -> EasyStartFlow(EasyStartPhase.SETTINGS)
        else -> EasyStartFlow(EasyStartPhase.PERMISSION, true)
    }

    fun permissionResult(granted: Boolean, blocked: Boolean): EasyStartFlow {
        // Results arriving while no request awaits permission are ignored, so stale or duplicate
        // results leave the state unchanged.
        if (phase != EasyStartPhase.PERMISSION || !requested) return this
        return if (granted) {
            EasyStartFlow(EasyStartPhase.PREPARING, true)
        } else {
            EasyStartFlow(if (blocked) EasyStartPhase.SETTINGS else EasyStartPhase.DENIED)
        }
    }

    fun refresh(device: DeviceReadiness): EasyStartFlow {
        if (!requested || phase == EasyStartPhase.PERMISSION) return this
        val nextPhase = when {
            !device.microphone -> EasyStartPhase.DENIED
            // Missing models are reported as PREPARING before any speech checks, so microphone
            // granted with no models stays PREPARING.
            !device.modelsPresent -> EasyStartPhase.PREPARING
            device.tts == TtsReadiness.CHECKING -> EasyStartPhase.CHECKING
            device.tts != TtsReadiness.READY -> EasyStartPhase.TTS
            !device.recognitionAvailable -> EasyStartPhase.RECOGNITION
            else -> EasyStartPhase.READY
        }
        return copy(phase = nextPhase)
    }

    fun canLaunch(device: DeviceReadiness, resumed: Boolean, unlocked: Boolean): Boolean =
        requested &&
            phase != EasyStartPhase.PERMISSION &&
            resumed &&
            unlocked &&
            device.wakeStartReady

    /**
     * pause, launched and restore all leave requested false, so a new request is needed before
     * refresh or canLaunch act again.
     */
    fun pause(): EasyStartFlow =
        if (requested) EasyStartFlow(EasyStartPhase.PAUSED) else this

    fun launched(): EasyStartFlow =
        EasyStartFlow(EasyStartPhase.STARTED)

    companion object {
        fun restore(previousRequest: Boolean): EasyStartFlow =
            EasyStartFlow(if (previousRequest) EasyStartPhase.PAUSED else EasyStartPhase.IDLE)
    }
}
