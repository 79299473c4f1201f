/*
 * Keeps one relay connection in the private preferences file under three keys and reads each key
 * afresh on every access, so separate instances agree. save validates before writing and writes
 * all three keys in one edit, and clear removes them. Both then turn off the send consent in
 * LocalSettings.
 */
package com.galnoza.premier.device

import android.content.Context
import androidx.core.content.edit
import java.net.URI

/**
 * The answer relay's address, provider and token. The token is kept encrypted with the phone's key
 * store; saving or clearing a connection withdraws the send consent, which is then asked again.
 */
class AiConnectionSettings(
    private val context: Context,
    private val cipher: RelayTokenCipher = KeystoreRelayTokenCipher(),
) {
    private val prefs = context.getSharedPreferences("premier-private", Context.MODE_PRIVATE)

    /**
     * The token counts by presence only, so a stored token that no longer decrypts still leaves
     * this true.
     */
    val configured: Boolean
        get() = endpoint.isNotEmpty() && provider != null && prefs.contains("ai-token")

    val endpoint: String
        get() = prefs.getString("ai-endpoint", null).orEmpty()

    val provider: AiProvider?
        get() = AiProvider.entries.firstOrNull { it.name == prefs.getString("ai-provider", null) }

    /** Empty when no token is stored or the stored one no longer decrypts. */
    fun token(): String = try {
        prefs.getString("ai-token", null)?.let(cipher::decrypt).orEmpty()
    } catch (_: Exception) {
        ""
    }

    /** Throws IllegalArgumentException unless endpoint is an absolute http(s) URL with a host and token isn't blank. */
    fun save(endpoint: String, token: String, provider: AiProvider) {
        val address = URI.create(endpoint.trim())
        require(address.scheme in setOf("http", "https") && !address.host.isNullOrEmpty()) { "Invalid relay address" }
        require(token.isNotBlank()) { "Blank relay token" }
        // The token is sealed before the edit, so a failing cipher leaves the stored connection
        // unchanged.
        val sealed = cipher.encrypt(token.trim())
        prefs.edit {
            putString("ai-endpoint", address.toString().trimEnd('/'))
            putString("ai-token", sealed)
            putString("ai-provider", provider.name)
        }
        LocalSettings(context).aiTextConsent = false
    }

    fun clear() {
        prefs.edit {
            remove("ai-endpoint")
            remove("ai-token")
            remove("ai-provider")
        }
        LocalSettings(context).aiTextConsent = false
    }
}
