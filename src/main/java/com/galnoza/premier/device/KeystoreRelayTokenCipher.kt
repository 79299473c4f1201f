/*
 * Encrypts and decrypts the relay token with an AES-GCM key held in the Android Keystore. secret()
 * loads the key by alias and generates it on first use. encrypt() lets the cipher pick a fresh IV
 * and returns the Base64 IV, a colon, then the Base64 ciphertext with its tag. decrypt() splits on
 * the first colon and reverses this with a 128-bit tag.
 */
package com.galnoza.premier.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class KeystoreRelayTokenCipher : RelayTokenCipher {
    override fun encrypt(token: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret())
        val sealed = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        // The IV is stored with the ciphertext because decryption needs the same one.
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    override fun decrypt(ciphertext: String): String {
        val parts = ciphertext.split(":", limit = 2)
        // Input without a colon fails here with IllegalArgumentException.
        require(parts.size == 2)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE, secret(),
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        )
        // A tampered value or a different key fails the GCM tag check and throws instead of
        // returning text.
        return String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun secret(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        // The key material stays inside the keystore; only a handle to it is returned.
        return generator.generateKey()
    }

    private companion object { const val KEY_ALIAS = "premier-relay-token-key" }
}
