package com.pritelio.sdk.bl.core.base

import com.pritelio.client.preferences.base.fromHexString
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * Turns a stored key text (hex of the X.509 SubjectPublicKeyInfo DER encoding of an EC P-256
 * public key) into a key.
 */
class FullKeyDataConverter {
    fun toKey(text: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(fromHexString(text)))
}
