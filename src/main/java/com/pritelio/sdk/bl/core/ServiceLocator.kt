/*
 * Provides one process-wide locator for JWT verifiers, the certificate verifier and takeover
 * repositories. getInstance creates a ServiceLocatorImpl on the first call and keeps it, and tests
 * can swap it through setInstance.
 */
package com.pritelio.sdk.bl.core

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.core.extensions.CertificateVerifier
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.takeover.TakeoverRepo

interface ServiceLocator{
    companion object {

        @Volatile
        private var instance: ServiceLocator? = null

        /**
         * The volatile field is checked once without the lock and again inside it, so concurrent
         * first calls create only one instance.
         */
        fun getInstance(): ServiceLocator = instance ?: synchronized(this) {
            instance ?: ServiceLocatorImpl().also { instance = it }
        }

        @VisibleForTesting(otherwise = VisibleForTesting.NONE)
        fun setInstance(serviceLocator: ServiceLocator? = null) {
            // Passing null makes the next getInstance build a new ServiceLocatorImpl.
            instance = serviceLocator
        }
    }

    fun metadataPayloadVerifier(certificateType: CertificateType?): JWTVerifier?

    fun payloadVerifier(certificateType: CertificateType?): JWTVerifier?

    fun getJwtVerifier(): JWTVerifier

    fun getNcwJWTVerifier(): JWTVerifier

    fun getCertificateVerifier(): CertificateVerifier

    fun getTakeoverRepo(context: Context, deviceId: String): TakeoverRepo

}
