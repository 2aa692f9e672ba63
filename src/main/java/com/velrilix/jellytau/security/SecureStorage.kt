package com.velrilix.jellytau.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Secure storage for sensitive data, encrypted with an AES-GCM key held in the Android KeyStore
 * and stored in SharedPreferences.
 */
class SecureStorage private constructor(context: Context) {

    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "jellytau_secure_prefs",
        Context.MODE_PRIVATE,
    )

    /**
     * The key is created only once and then reused. A new key would make every stored value
     * undecryptable, and getCredential would then delete them.
     */
    init {
        if (!keyStore.containsAlias("jellytau_credentials_key")) {
            generateKey()
        }
    }

    companion object {
        @Volatile
        private var instance: SecureStorage? = null

        @JvmStatic
        fun getInstance(): SecureStorage {
            // Throws until initialize has run.
            return instance ?: throw IllegalStateException("SecureStorage not initialized")
        }

        @JvmStatic
        fun initialize(context: Context) {
            // Double-checked locking on the @Volatile field means only one instance is ever built.
            // It keeps applicationContext rather than the caller's Context.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = SecureStorage(context.applicationContext)
                    }
                }
            }
        }
    }

    /**
     * Stores a sensitive credential (token or API key) encrypted with the KeyStore key.
     *
     * @param key Storage key identifier
     * @param value Sensitive value to encrypt
     */
    fun saveCredential(key: String, value: String) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, getSecretKey())
            }
            // The IV comes from the cipher after init, because the key requires randomized
            // encryption and rejects a caller-supplied IV. getCredential assumes this IV is 12
            // bytes long.
            val iv = cipher.iv
            val encryptedValue = cipher.doFinal(value.toByteArray(Charsets.UTF_8))

            // Store IV and encrypted data together
            val combined = iv + encryptedValue
            val encoded = Base64.encodeToString(combined, Base64.DEFAULT)

            // apply() writes asynchronously, so a failed disk write is not reported here.
            prefs.edit().putString(key, encoded).apply()

            Log.d("SecureStorage", "Saved credential: $key")
        } catch (e: Exception) {
            Log.e("SecureStorage", "Failed to save credential: $key", e)
            // Rethrown so that saveToken can turn the failure into false.
            throw e
        }
    }

    /**
     * Stores a sensitive credential, returning success/failure instead of throwing.
     */
    fun saveToken(key: String, value: String): Boolean {
        return try {
            saveCredential(key, value)
            true
        } catch (e: Exception) {
            Log.e("SecureStorage", "saveToken failed for key: $key", e)
            false
        }
    }

    /**
     * Retrieves and decrypts a stored credential (token or API key).
     */
    fun getCredential(key: String): String? {
        val encoded = prefs.getString(key, null) ?: run {
            Log.d("SecureStorage", "No credential stored for: $key")
            return null
        }

        return try {
            val combined = Base64.decode(encoded, Base64.DEFAULT)
            // An entry shorter than 12 bytes throws here and is deleted by the catch below.
            val iv = combined.copyOfRange(0, 12)
            val encryptedValue = combined.copyOfRange(12, combined.size)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length has to match what encryption produced. If the data was
            // altered or the key has changed, doFinal throws.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec)

            val decryptedBytes = cipher.doFinal(encryptedValue)
            String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Unreadable entry: delete it and treat it as "no credential".
            Log.w("SecureStorage", "Credential '$key' is present but cannot be decrypted; discarding it and reporting no credential. Signing in again will store a fresh one.", e)
            // Reading has a side effect: any decode or decrypt failure permanently removes the
            // stored entry.
            prefs.edit().remove(key).apply()
            null
        }
    }

    /**
     * Retrieves and decrypts a stored credential. Alias of [getCredential].
     */
    fun getToken(key: String): String? = getCredential(key)

    /**
     * Deletes a stored credential (token or API key).
     */
    fun deleteCredential(key: String) {
        // Removing a key that is not present does nothing.
        prefs.edit().remove(key).apply()
        Log.d("SecureStorage", "Deleted credential: $key")
    }

    /**
     * Deletes a stored credential, returning success/failure instead of throwing.
     */
    fun deleteToken(key: String): Boolean {
        return try {
            deleteCredential(key)
            true
        } catch (e: Exception) {
            Log.e("SecureStorage", "deleteToken failed for key: $key", e)
            false
        }
    }

    private fun generateKey() {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )

        val keySpec = KeyGenParameterSpec.Builder(
            "jellytau_credentials_key",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(keySpec)
        keyGenerator.generateKey()
    }

    private fun getSecretKey(): SecretKey {
        // If the alias is missing, getKey returns null and this cast throws. saveCredential
        // rethrows that error, while getCredential catches it and deletes the entry.
        return keyStore.getKey("jellytau_credentials_key", null) as SecretKey
    }
}
