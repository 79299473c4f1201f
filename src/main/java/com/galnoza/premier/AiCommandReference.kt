/*
 * Wraps the voice service companion's aiCommand as a plain function that takes a command string.
 */
package com.galnoza.premier

import com.galnoza.premier.voice.PremierVoiceService

private class AiCommandReference(
    private val receiver: PremierVoiceService.Companion
) : (String) -> Unit {
    override fun invoke(command: String) = receiver.aiCommand(command)
}
