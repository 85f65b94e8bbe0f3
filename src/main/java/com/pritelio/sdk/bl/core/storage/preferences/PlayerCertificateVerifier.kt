package com.pritelio.sdk.bl.core.storage.preferences

import java.security.PublicKey

/**
 * Caches the player keys of certificates already verified, per key store name.
 */
object PlayerCertificateVerifier {
    const val KEY_STORE = "AndroidKeyStore"

    private val caches = HashMap<String, HashMap<String, PublicKey>>()

    /** The cached key of [certificate] in [name], or the one [verify] gives (cached when not null). */
    fun verified(name: String, certificate: String, verify: (String) -> PublicKey?): PublicKey? {
        synchronized(caches) { caches[name]?.get(certificate) }?.let { return it }
        val key = verify(certificate) ?: return null
        synchronized(caches) { caches.getOrPut(name) { HashMap() }[certificate] = key }
        return key
    }

    fun clearCache(name: String) {
        synchronized(caches) { caches.remove(name) }
    }
}
