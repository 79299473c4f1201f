package com.galnoza.premier.voice

import com.galnoza.premier.core.CallSignal

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable `(CallSignal) -> Unit` that forwards each signal to observeCall on its bound
 * VoiceRuntime.
 */
internal class EnsureMonitoringCallObserver(
    target: Any,
) : FunctionReferenceImpl(1, target, VoiceRuntime::class.java, "observeCall", "observeCall(Lcom/galnoza/premier/core/CallSignal;)V", 0),
    (CallSignal) -> Unit {
    override fun invoke(signal: CallSignal) {
        (receiver as VoiceRuntime).observeCall(signal)
    }
}
