package com.pritelio.sdk.bl.core.storage.signature

import com.pritelio.sdk.keys.Algorithm

/**
 * The MPC signature algorithms. [index] is the SDK's number for the algorithm (0 = not set), as MPC
 * messages carry it; [cppAlgorithmIndex] is the MPC library's number for it.
 */
enum class SignatureAlgorithm(val index: Int, val cppAlgorithmIndex: Int) {
    UNKNOWN(0, -1),
    MPC_CMP_ECDSA_SECP256K1(1, 0),
    MPC_EDDSA_ED25519(2, 1);

    fun isCMPAlgorithm() = this == MPC_CMP_ECDSA_SECP256K1

    fun isEDDSA() = this == MPC_EDDSA_ED25519

    companion object {
        /** The algorithm with the SDK index [index], UNKNOWN for any other number. */
        fun fromAlgorithm(index: Int): SignatureAlgorithm = entries.firstOrNull { it.index == index } ?: UNKNOWN

        /** The public [Algorithm] for a name such as "MPC_CMP_ECDSA_SECP256K1"; null for UNKNOWN or an unknown name. */
        fun fromNameToSDKAlgorithm(name: String?): Algorithm? = when (entries.firstOrNull { it.name == name }) {
            MPC_CMP_ECDSA_SECP256K1 -> Algorithm.ECDSA_SECP256K1
            MPC_EDDSA_ED25519 -> Algorithm.EDDSA_ED25519
            else -> null
        }

        /** The name the backend knows [algorithm] by, e.g. "MPC_CMP_ECDSA_SECP256K1". */
        fun fromSDKAlgorithmToName(algorithm: Algorithm): String = when (algorithm) {
            Algorithm.ECDSA_SECP256K1 -> MPC_CMP_ECDSA_SECP256K1.name
            Algorithm.EDDSA_ED25519 -> MPC_EDDSA_ED25519.name
        }
    }
}
