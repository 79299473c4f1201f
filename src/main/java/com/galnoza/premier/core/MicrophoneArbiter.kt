/*
 * Lets one owner hold the microphone at a time. acquire fails while any owner holds it, and a
 * release from a non-holder is ignored.
 */
package com.galnoza.premier.core

class MicrophoneArbiter {
    private var owner = MicOwner.NONE

    fun acquire(request: MicOwner): Boolean {
        if (request == MicOwner.NONE || owner != MicOwner.NONE) return false
        owner = request
        return true
    }

    fun release(request: MicOwner) {
        if (owner == request) owner = MicOwner.NONE
    }
}
