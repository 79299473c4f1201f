/*
 * Exposes VoiceRuntime.observeCall as a function value, forwarding each CallSignal directly with
 * no state.
 */
package com.galnoza.premier.voice

import com.galnoza.premier.core.CallSignal

internal class EnsureMonitoringCallObserver(
    private val receiver: VoiceRuntime,
) : (CallSignal) -> Unit {
    override fun invoke(signal: CallSignal) {
        receiver.observeCall(signal)
    }
}
