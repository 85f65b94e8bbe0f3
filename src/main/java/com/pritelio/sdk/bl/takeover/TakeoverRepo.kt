package com.pritelio.sdk.bl.takeover

import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference

/**
 * Holds the takeover RSA preference: a takeover request sends its public key, and the cloud
 * player shares come back encrypted to it.
 */
class TakeoverRepo(val preference: RSAMemoryPasswordCryptoPreference) {
    /** Hex of the X.509 SubjectPublicKeyInfo DER encoding of the RSA-2048 public key. */
    fun publicKey(): String = preference.publicKey.encoded.toHexString()
}
