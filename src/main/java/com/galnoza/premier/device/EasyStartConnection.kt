/*
 * Applies one of two first-run choices. The hosted relay choice saves a generated token and
 * enables consent. The local choice revokes AI consent and turns network recognition off. Either
 * way easyStartChosen ends up true.
 */
package com.galnoza.premier.device

import android.util.Base64
import java.security.SecureRandom

class EasyStartConnection(
    private val settings: LocalSettings,
    private val connection: AiConnectionSettings,
) {
    // Reuses the stored token only when it already belongs to the hosted endpoint.
    fun useHostedAi() {
        val existing = connection.token()
            .takeIf { connection.endpoint == HOSTED_ENDPOINT && it.isNotEmpty() }
        // 32 random bytes encode to a 43-character URL-safe string with no padding or line breaks.
        val token = existing ?: Base64.encodeToString(
            ByteArray(32).also(SecureRandom()::nextBytes),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        connection.save(HOSTED_ENDPOINT, token, AiProvider.GEMINI_TAVILY)
        settings.aiTextConsent = true
        settings.allowNetworkRecognition = true
        settings.easyStartChosen = true
    }

    fun useLocal() {
        // If the revocation cannot be stored, check throws IllegalStateException before any flag
        // changes.
        check(settings.revokeAiConsentDurably()) { "Unable to revoke consent" }
        settings.allowNetworkRecognition = false
        settings.easyStartChosen = true
    }

    companion object {
        const val HOSTED_ENDPOINT = "https://hosted-relay.example"
    }
}
