/*
 * Maps phone call signals to recovery actions for voice listening. expectCall blocks and allows 15
 * seconds for a call to begin; the first BUSY pauses and later ones wait; IDLE after BUSY resumes
 * and resets only after a steady idle stretch.
 */
package com.galnoza.premier.core

/**
 * Voice-only phone state machine.
 *
 * After BUSY, an IDLE signal only resumes once the line has stayed idle for 1.2 seconds.
 */
class CallRecovery(private val clock: () -> Long) {
    private var intentDeadline: Long? = null
    private var seenBusy = false
    private var idleSince: Long? = null
    var blocked: Boolean = false
        private set

    fun expectCall() {
        reset()
        blocked = true
        intentDeadline = clock() + 15_000L
    }

    fun observe(signal: CallSignal): RecoveryAction = when (signal) {
        CallSignal.UNAVAILABLE -> if (blocked) RecoveryAction.STOP else RecoveryAction.NONE
        CallSignal.BUSY -> {
            val alreadyBusy = seenBusy
            blocked = true
            seenBusy = true
            idleSince = null
            intentDeadline = null
            if (alreadyBusy) RecoveryAction.WAIT else RecoveryAction.PAUSE
        }
        CallSignal.IDLE -> {
            if (!blocked) RecoveryAction.NONE
            else if (!seenBusy) {
                // With no BUSY seen yet, IDLE waits until the expectCall deadline passes and then
                // stops; with no deadline it keeps waiting.
                if (clock() >= (intentDeadline ?: Long.MAX_VALUE)) RecoveryAction.STOP else RecoveryAction.WAIT
            } else {
                // The first IDLE after BUSY sets idleSince; if it was set at 1000, an IDLE at 2199
                // waits and one at 2200 resumes.
                val since = idleSince ?: clock().also { idleSince = it }
                if (clock() - since < 1_200L) RecoveryAction.WAIT
                else {
                    reset()
                    RecoveryAction.RESUME
                }
            }
        }
    }

    fun reset() {
        blocked = false
        seenBusy = false
        intentDeadline = null
        idleSince = null
    }
}
