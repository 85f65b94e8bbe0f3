package com.pritelio.sdk.bl.core.storage

import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.core.environment.EnvironmentProvider
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.logger.Logger

object CertificateStore {
    /** The services whose certificates are fetched: the [CertificateType] names. */
    fun getServiceNames(): ArrayList<String> = CertificateType.values().mapTo(ArrayList()) { it.name }

    /**
     * Stores each service's certificate in its verifier of the environment in use. False, and
     * nothing stored, unless every service has a certificate that reads as a key.
     */
    fun store(response: CertificatesResponse): Boolean {
        val env = EnvironmentProvider.instance.environment.env()
        val converter = FullKeyDataConverter()
        val certificates = CertificateType.values().associateWith { response.certificates?.get(it.name) }
        val valid = certificates.all { (type, text) ->
            text != null && type.signatureVerifiers[env] != null && runCatching { converter.toKey(text) }.isSuccess
        }
        if (!valid) {
            Logger.e("Service certificates missing or invalid for $env")
            return false
        }
        certificates.forEach { (type, text) -> type.signatureVerifiers.getValue(env).set(text!!) }
        MultiDeviceManager.instance.updatedCertificates.set(true)
        return true
    }
}
