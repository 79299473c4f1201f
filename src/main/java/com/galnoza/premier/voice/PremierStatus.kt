/*
 * Holds the current voice display as Compose state; every assignment also bumps updateNumber, so
 * observers notice even when an equal value is set again.
 */
package com.galnoza.premier.voice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PremierStatus {
    private var display by mutableStateOf(VoiceDisplay())
    var updateNumber by mutableLongStateOf(0L)
        private set

    var current: VoiceDisplay
        get() = display
        internal set(value) {
            display = value
            updateNumber += 1
        }
}
