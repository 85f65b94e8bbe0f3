// Stands in for the outside preferences library (com.pritelio.client.preferences), which cannot be had:
// its RSA crypto preference (RSA-2048, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", java.security only).
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import java.security.spec.MGF1ParameterSpec

/**
 * Holds an RSA key pair in memory only (a new pair per instance) and stores values encrypted to
 * its public key in the SharedPreferences file of [deviceId], under "<name>-<key>".
 */
class RSAMemoryPasswordCryptoPreference(context: Context, deviceId: String, private val name: String) {
    private val preferences = context.getSharedPreferences(deviceId, Context.MODE_PRIVATE)
    private val keyPair: KeyPair by lazy {
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    }

    /** The outcome of [value]: the decrypted bytes, or the error that stopped it. */
    class Value(val result: ByteArray?, val error: String?)

    val publicKey: PublicKey
        get() = keyPair.public

    /**
     * Stores [encrypted] (RSA-OAEP to [publicKey]) under [key]. [pad] is a one-time pad block that
     * [value] XORs, repeated, over the decrypted bytes. RSA-OAEP takes no [iv]; it is accepted as the
     * library's signature has it.
     */
    fun setEncryptedValue(encrypted: ByteArray, key: String, pad: ByteArray, iv: ByteArray) {
        preferences.edit()
            .putString("$name-$key", encrypted.toHexString())
            .putString("$name-$key-pad", pad.toHexString())
            .apply()
    }

    /** Decrypts the value stored under [key]; the in-memory key pair needs no [password]. */
    fun value(key: String, password: CharArray): Value {
        val stored = preferences.getString("$name-$key", null) ?: return Value(null, "no value for $key")
        val pad = fromHexString(preferences.getString("$name-$key-pad", null) ?: "")
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(
                Cipher.DECRYPT_MODE, keyPair.private,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
            )
            val plain = cipher.doFinal(fromHexString(stored))
            if (pad.isNotEmpty()) {
                for (i in plain.indices) plain[i] = (plain[i].toInt() xor pad[i % pad.size].toInt()).toByte()
            }
            Value(plain, null)
        } catch (e: Exception) {
            Value(null, e.message ?: e.toString())
        }
    }
}
