package com.pritelio.sdk.bl.core.extensions

/**
 * Verifies a signed payload (JWT "<header>.<payload>.<signature>", base64url parts).
 */
interface JWTVerifier {
    /** The decoded payload when the signature verifies, else null. */
    fun verify(jwt: String): String?
}
