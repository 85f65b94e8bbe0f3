/*
 * Supplies the default verifiers and takeover repository behind ServiceLocator. The two shared JWT
 * verifiers and the certificate verifier are created once, when the instance is constructed. The
 * payload verifiers and takeover repositories are built anew on each call, and the payload
 * verifiers return null when given a null certificate type.
 */
package com.pritelio.sdk.bl.core

import android.content.Context
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.extensions.CertificateVerifier
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.mpc.CertificateVerifierImpl
import com.pritelio.sdk.bl.core.mpc.JWTVerifierImpl
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.takeover.TakeoverRepo

open class ServiceLocatorImpl : ServiceLocator {

    override fun metadataPayloadVerifier(certificateType: CertificateType?): JWTVerifier? {
        return certificateType?.let { JWTVerifierImpl(it) } // Not cached, a new instance per call
    }

    override fun payloadVerifier(certificateType: CertificateType?): JWTVerifier? {
        return  certificateType?.let { JWTVerifierImpl(it) } // Not cached, a new instance per call
    }

    /**
     * Both are built when the locator is constructed, so getJwtVerifier and getNcwJWTVerifier hand
     * back the same object on every call.
     */
    private val zeeJwtVerifier: JWTVerifier = JWTVerifierImpl(CertificateType.ZeeService)
    private val ncwJwtVerifier: JWTVerifier = JWTVerifierImpl(CertificateType.NCWService)

    override fun getJwtVerifier(): JWTVerifier = zeeJwtVerifier

    override fun getNcwJWTVerifier(): JWTVerifier = ncwJwtVerifier

    private val certificateVerifier: CertificateVerifier = CertificateVerifierImpl()

    override fun getCertificateVerifier(): CertificateVerifier = certificateVerifier

    override fun getTakeoverRepo(context: Context, deviceId: String): TakeoverRepo {
        // The preference is built from the given deviceId and the key name takeoverKey, and it is
        // created anew on every call.
        val takeoverPreference = RSAMemoryPasswordCryptoPreference(
            context, deviceId,
            "takeoverKey"
        )
        return TakeoverRepo(takeoverPreference)
    }
}
