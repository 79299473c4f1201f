/*
 * A two-call contract: implementations decide what listening() and close() present to the user.
 */
package com.galnoza.premier.voice

interface VoiceFeedback {
    fun listening()
    fun close()
}
