package com.pritelio.sdk.bl.core.extensions

import java.security.PublicKey

/**
 * Verifies that a player's certificate was issued by a stored service certificate.
 */
interface CertificateVerifier {
    /** The player's public key the certificate carries when it verifies, else null. */
    fun verify(certificate: String): PublicKey?
}
