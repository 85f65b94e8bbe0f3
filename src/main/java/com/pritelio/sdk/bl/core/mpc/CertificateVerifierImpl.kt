/*
 * Turns a player certificate into its public key inside PlayerCertificateVerifier.verified: the
 * JWT is tried against each certificate type's verifier in turn, and the first payload that
 * verifies has its publicKey field converted.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.JsonParser
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.core.extensions.CertificateVerifier
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.core.storage.preferences.PlayerCertificateVerifier
import java.security.PublicKey

/**
 * A player certificate is a JWT, signed by any stored service certificate, whose payload is
 * {"playerId": "...", "publicKey": "<FullKeyDataConverter text>"}.
 */
class CertificateVerifierImpl : CertificateVerifier {
    private val converter = FullKeyDataConverter()

    override fun verify(certificate: String): PublicKey? =
        PlayerCertificateVerifier.verified(PlayerCertificateVerifier.KEY_STORE, certificate) { jwt ->
            CertificateType.values().firstNotNullOfOrNull { JWTVerifierImpl(it).verify(jwt) }?.let { payload ->
                runCatching {
                    // A payload that is not a JSON object, lacks publicKey, or holds text the
                    // converter rejects yields null rather than an exception.
                    converter.toKey(JsonParser.parseString(payload).asJsonObject.get("publicKey").asString)
                }.getOrNull()
            }
        }
}
