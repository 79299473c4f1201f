/*
 * Checks, in order, that the phone is unlocked, that the messenger's package is installed and that
 * the app may open a screen now, and returns the first reason that fails. A null body starts the
 * package's launch intent; any other body becomes a plain-text ACTION_SEND aimed at that package.
 * A start that throws RuntimeException reports FAILED.
 */
package com.galnoza.premier.device

import android.content.Context
import android.content.Intent
import com.galnoza.premier.MainActivity
import com.galnoza.premier.assistant.PremierAssistantService

/**
 * Opens KakaoTalk, or hands it a drafted text through its share screen. Nothing is sent: the user
 * picks the recipient and sends in KakaoTalk.
 */
class AndroidKakaoLauncher(context: Context) : KakaoLauncher {
    private val app = context.applicationContext

    override fun open(body: String?): KakaoLaunch {
        if (!PhoneActions.isUnlocked(app)) return KakaoLaunch.LOCKED
        val launch = app.packageManager.getLaunchIntentForPackage(KAKAO) ?: return KakaoLaunch.MISSING
        // Android lets a background app open a screen only while it is shown or holds the
        // assistant role.
        if (!MainActivity.visible && !PremierAssistantService.active(app)) return KakaoLaunch.FOREGROUND_REQUIRED
        val intent = if (body == null) launch else Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .setPackage(KAKAO)
            .putExtra(Intent.EXTRA_TEXT, body)
        return try {
            // NEW_TASK is required because the start comes from the application context, not from
            // an activity.
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            KakaoLaunch.REQUESTED
        } catch (_: RuntimeException) {
            KakaoLaunch.FAILED
        }
    }

    private companion object {
        const val KAKAO = "com.kakao.talk"
    }
}
