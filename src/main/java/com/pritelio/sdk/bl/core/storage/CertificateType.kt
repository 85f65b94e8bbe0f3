package com.pritelio.sdk.bl.core.storage

import com.pritelio.sdk.bl.core.storage.preferences.SignatureVerifier

/**
 * The services whose certificates the SDK keeps; each has one verifier per environment
 * (keyed by EnvironmentProvider.Environment.env()), filled by MultiDeviceManager.initialize.
 */
enum class CertificateType {
    ZeeService,
    NCWService;

    val signatureVerifiers: HashMap<String, SignatureVerifier> = HashMap()
}
