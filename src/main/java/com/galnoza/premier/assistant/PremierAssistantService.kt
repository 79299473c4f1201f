/*
 * Hooks the voice service into the system assistant lifecycle: once ready, it starts listening
 * only if the local wake setting is on, and it always stops that service on shutdown.
 */
package com.galnoza.premier.assistant

import android.content.ComponentName
import android.content.Context
import android.service.voice.VoiceInteractionService
import com.galnoza.premier.device.LocalSettings
import com.galnoza.premier.voice.PremierVoiceService

class PremierAssistantService : VoiceInteractionService() {

    override fun onReady() {
        super.onReady()
        // Start the voice service when wake listening is enabled in local settings.
        if (LocalSettings(this).wakeEnabled) PremierVoiceService.start(this, false)
    }

    override fun onShutdown() {
        PremierVoiceService.stop(this)
        super.onShutdown()
    }

    companion object {
        /**
         * Checks the system's current assistant choice against this exact component.
         */
        fun active(context: Context): Boolean =
            isActiveService(context, ComponentName(context, PremierAssistantService::class.java))
    }
}
