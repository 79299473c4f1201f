/*
 * Keeps app flags and per-contact aliases in a private SharedPreferences file, stores an engine
 * key encrypted under an Android Keystore AES key, and copies user-picked model files into app
 * storage. Boolean settings read with fixed defaults and save through edit, which applies in the
 * background, while markSmsUncertain and revokeAiConsentDurably commit synchronously and return
 * whether the write succeeded. saveKey stores "iv:ciphertext" in Base64, and readKey reverses
 * that, returning "" on any failure. importModel streams a file into a staging copy, then
 * atomically moves it over the keyword or language file. A generation counter shared by all
 * instances lets a newer import cancel an older one.
 */
package com.galnoza.premier.device

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class LocalSettings(private val context: Context) {
    private val prefs = context.getSharedPreferences("premier-private", Context.MODE_PRIVATE)
    val smsResultUncertain get() = prefs.getBoolean("sms-result-uncertain", false)
    /** Returns true only after the uncertainty marker is durably written. */
    fun markSmsUncertain() = prefs.edit().putBoolean("sms-result-uncertain", true).commit()
    /**
     * Applies in the background, unlike markSmsUncertain, so the false value may not be on disk
     * yet when this returns.
     */
    fun clearSmsUncertainty() { prefs.edit { putBoolean("sms-result-uncertain", false) } }
    var wakeEnabled: Boolean
        get() = prefs.getBoolean("wake", false)
        set(value) = prefs.edit { putBoolean("wake", value) }
    var lockScreenConversation: Boolean
        get() = prefs.getBoolean("lock-screen-conversation", true)
        set(value) = prefs.edit { putBoolean("lock-screen-conversation", value) }
    var easyStartChosen: Boolean
        get() = prefs.getBoolean("easy-start-chosen", false)
        set(value) = prefs.edit { putBoolean("easy-start-chosen", value) }
    var microphoneRequested: Boolean
        get() = prefs.getBoolean("microphone-requested", false)
        set(value) = prefs.edit { putBoolean("microphone-requested", value) }
    var allowNetworkRecognition: Boolean
        get() = prefs.getBoolean("network-recognition", false)
        set(value) = prefs.edit { putBoolean("network-recognition", value) }
    var aiTextConsent: Boolean
        get() = prefs.getBoolean("ai-text-consent", false)
        set(value) = prefs.edit { putBoolean("ai-text-consent", value) }
    /** Writes the revoked consent synchronously and reports whether it was saved. */
    internal fun revokeAiConsentDurably(): Boolean = prefs.edit().putBoolean("ai-text-consent", false).commit()
    fun aliases(contactId: String): Set<String> =
        prefs.getStringSet("alias-$contactId", emptySet())?.toSet().orEmpty()
    var interruptEnabled: Boolean
        get() = prefs.getBoolean("experimental-wake-interrupt", false)
        set(value) = prefs.edit { putBoolean("experimental-wake-interrupt", value) }
    var soundFeedback: Boolean
        get() = prefs.getBoolean("sound-feedback", true)
        set(value) = prefs.edit { putBoolean("sound-feedback", value) }

    fun saveAlias(contactId: String, alias: String) {
        // Replaces any earlier aliases with at most one entry, e.g. "  Mom " stores {"Mom"}, while
        // "   " stores an empty set.
        prefs.edit { putStringSet("alias-$contactId", setOf(alias.trim()).filter { it.isNotBlank() }.toSet()) }
    }

    val keywordFile get() = File(context.filesDir, "wangnuna.ppn")
    val languageFile get() = File(context.filesDir, "korean.pv")
    /**
     * File.length is 0 for a missing file, so this is true only when both models exist and are
     * non-empty.
     */
    val hasModels get() = keywordFile.length() > 0L && languageFile.length() > 0L

    /**
     * A missing value, text without a colon, bad Base64, a different key or a failed GCM tag check
     * all end in "" rather than an exception.
     */
    fun readKey(): String {
        return try {
            val encoded = prefs.getString("engine-key", null) ?: return ""
            val parts = encoded.split(":")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the GCM tag length in bits, and the first part holds the IV written by
            // saveKey.
            cipher.init(Cipher.DECRYPT_MODE, secret(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
            cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)).toString(Charsets.UTF_8)
        } catch (_: Exception) { "" }
    }

    fun saveKey(value: String) {
        // Blank input removes the stored key instead of encrypting it, and other input is trimmed
        // before encryption.
        if (value.isBlank()) { prefs.edit { remove("engine-key") }; return }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret())
        val ciphertext = cipher.doFinal(value.trim().toByteArray(Charsets.UTF_8))
        prefs.edit {
            // The cipher chose a random IV during init, so it is read from cipher.iv and stored in
            // front of the ciphertext for readKey.
            putString("engine-key", Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        }
    }

    /**
     * Reuses the Keystore key under this alias, creating an AES key for GCM with no padding on
     * first use. Both saveKey and readKey depend on the same key.
     */
    private fun secret(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("premier-wake-key", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "premier-wake-key",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * Any failure surfaces as a ModelImportException whose problem tells the caller why. The
     * existing model stays in place unless the final move succeeds.
     */
    fun importModel(uri: Uri, keyword: Boolean) {
        // Each call takes a new generation; any older import still running is thereby cancelled.
        val generation = synchronized(importLock) {
            importGeneration += 1L
            importGeneration
        }
        val destination = if (keyword) keywordFile else languageFile
        // Staging sits in filesDir beside the destination, so the later ATOMIC_MOVE stays within
        // one directory.
        val staging = try {
            File.createTempFile(destination.name, ".import", context.filesDir)
        } catch (_: Exception) {
            throw ModelImportException(ModelImportProblem.READ_OR_SAVE)
        }
        try {
            checkImportActive(generation)
            val name = context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
                }
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: throw ModelImportException(ModelImportProblem.NAME)
            val expectedExtension = if (keyword) ".ppn" else ".pv"
            // Only the display name is checked, not the content. Case is ignored, so "Model.PPN"
            // passes for a keyword import.
            if (!name.endsWith(expectedExtension, ignoreCase = true)) {
                throw ModelImportException(
                    if (keyword) ModelImportProblem.KEYWORD_TYPE else ModelImportProblem.LANGUAGE_TYPE,
                )
            }
            val stream = context.contentResolver.openInputStream(uri)
                ?: throw ModelImportException(ModelImportProblem.READ_OR_SAVE)
            stream.use { input ->
                FileOutputStream(staging).use { output ->
                    val maximum = 40L * 1024L * 1024L
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        // Checking before each read lets an interrupt or a newer import stop a
                        // long copy between chunks.
                        checkImportActive(generation)
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > maximum) throw ModelImportException(ModelImportProblem.TOO_LARGE)
                        output.write(buffer, 0, read)
                    }
                    if (total == 0L) throw ModelImportException(ModelImportProblem.EMPTY)
                    // Forces the written bytes to disk before the move publishes the file.
                    output.fd.sync()
                }
            }
            // Publish only while this import is still the newest one.
            synchronized(importLock) {
                // The check and the move run under the same lock that bumps the generation, so a
                // newer import cannot begin between them.
                checkImportActive(generation)
                Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (failure: ModelImportException) {
            // Rethrown unchanged so specific problems such as TOO_LARGE are not turned into
            // READ_OR_SAVE.
            throw failure
        } catch (_: Exception) {
            // An interrupted thread, e.g. a read broken by interruption, maps to CANCELLED. Any
            // other error maps to READ_OR_SAVE.
            val cancelled = Thread.currentThread().isInterrupted
            throw ModelImportException(
                if (cancelled) ModelImportProblem.CANCELLED else ModelImportProblem.READ_OR_SAVE,
            )
        } finally {
            // Runs in every case. After a successful move the staging path is gone, so delete just
            // returns false.
            staging.delete()
        }
    }

    private fun checkImportActive(ticket: Long) {
        // Fails when the thread is interrupted or when a later importModel call has taken a newer
        // generation.
        if (Thread.currentThread().isInterrupted || synchronized(importLock) { ticket != importGeneration }) {
            throw ModelImportException(ModelImportProblem.CANCELLED)
        }
    }

    /**
     * Companion state is shared by every LocalSettings instance, so generations order imports
     * across the whole process.
     */
    private companion object { val importLock = Any(); var importGeneration = 0L }
}
