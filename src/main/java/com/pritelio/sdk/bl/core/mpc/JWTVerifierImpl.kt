package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.environment.EnvironmentProvider
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.storage.CertificateType
import java.util.Base64

/**
 * Verifies a JWT with the stored certificate of [type] in the environment in use: the signature
 * part is the "SHA256withECDSA" (DER) signature over the ASCII text "<header>.<payload>".
 */
class JWTVerifierImpl(private val type: CertificateType) : JWTVerifier {
    override fun verify(jwt: String): String? {
        val parts = jwt.split('.')
        if (parts.size != 3) return null
        val verifier = type.signatureVerifiers[EnvironmentProvider.instance.environment.env()] ?: return null
        return try {
            val decoder = Base64.getUrlDecoder()
            if (verifier.verify("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII), decoder.decode(parts[2]))) {
                String(decoder.decode(parts[1]), Charsets.UTF_8)
            } else {
                null
            }
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
