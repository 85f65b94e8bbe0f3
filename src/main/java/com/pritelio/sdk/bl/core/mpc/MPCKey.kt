package com.pritelio.sdk.bl.core.mpc

/**
 * A key made by the MPC setup, as kept for storage and backup: this player's secret share
 * ([privateKey]), the key's public key (hex), its algorithm ([com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm.index])
 * and the library's auxiliary keys and metadata for it (JSON).
 */
class MPCKey(
    val keyId: String,
    val privateKey: ByteArray,
    val publicKey: String,
    val algorithm: Int,
    val auxiliaryKeys: String?,
    val metaData: String?
)
