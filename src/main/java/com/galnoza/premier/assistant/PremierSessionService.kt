/*
 * Supplies assistant sessions that never show a window: each time the assistant is shown, the
 * session starts the voice service with true and then closes itself at once.
 */
package com.galnoza.premier.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import com.galnoza.premier.voice.PremierVoiceService

class PremierSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession {
        return object : VoiceInteractionSession(this) {
            override fun onShow(args: Bundle?, showFlags: Int) {
                super.onShow(args, showFlags)
                setUiEnabled(false) // voice only: no session UI is shown
                PremierVoiceService.start(this@PremierSessionService, true)
                // Ends the session right after the handoff so none stays open.
                finish()
            }
        }
    }
}
