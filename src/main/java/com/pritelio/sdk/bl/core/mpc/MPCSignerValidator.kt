package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import java.security.Signature

/**
 * The checks [MPCSigner] runs on MPC messages and on the MPC library's results. Each failure
 * throws [InvalidData] (or [WrongAlgorithm]) with its own code.
 */
class MPCSignerValidator {
    companion object {
        /** The message's payload; a message without one fails with 1044. */
        fun checkForMessageDetails(message: MPCMessage): MPCMessagePayload =
            message.payload ?: throw InvalidData("missing message details", 1044)

        /** Fails with 1050 unless [algorithm] is a known algorithm index. */
        fun checkValidAlgorithm(algorithm: Int) {
            if (SignatureAlgorithm.fromAlgorithm(algorithm) == SignatureAlgorithm.UNKNOWN) {
                throw WrongAlgorithm(algorithm, 1050)
            }
        }

        /**
         * Checks that [message] comes from [playerId]: it names that sender (1046) and carries a
         * signature (1047) that verifies with the key of the sender's certificate (1048 when there is
         * none): the cloud cosigner's for a CLOUD sender, else the player's own.
         */
        suspend fun checkValidMessage(playerId: String, message: MPCMessageData, certificateRepository: CertificateRepository) {
            if (message.sender != playerId) {
                throw InvalidData("message of $playerId names sender ${message.sender}", 1046)
            }
            val signature = message.signature ?: throw InvalidData("message of $playerId is not signed", 1047)
            val publicKey = (if (message.senderType == MPCPlayerType.CLOUD) {
                certificateRepository.cosignerPublicKey()
            } else {
                certificateRepository.playerPublicKey(playerId)
            }) ?: throw InvalidData("no certificate for $playerId", 1048)
            val verified = runCatching {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(publicKey)
                    update(message.signedContent().toByteArray())
                    verify(fromHexString(signature))
                }
            }.getOrDefault(false)
            if (!verified) {
                throw InvalidData("invalid signature of $playerId", 1047)
            }
        }

        /** Fails with 1051 when the MPC library answered with an error result. */
        fun checkValidResult(response: Map<String, Any?>) {
            response["error"]?.let {
                throw InvalidData("MPC library error ${response["errorCode"]}: $it", 1051)
            }
        }

        /** The message's version; fails with 1049 when it is missing or not one this library speaks. */
        fun checkVersion(message: MPCMessageData): Int {
            val version = message.version ?: throw InvalidData("missing version", 1049)
            if (version < MPC_MIN_VERSION || version > MPC_PROTOCOL_VERSION) {
                throw InvalidData("unsupported version $version", 1049)
            }
            return version
        }

        /** The flow's id (key id in setup, transaction id in signing); fails with 1045 when missing. */
        fun MPCMessage.getTransaction(): String =
            payload?.transaction?.takeIf { it.isNotEmpty() } ?: throw InvalidData("missing transaction", 1045)

        /** The other players' messages by MPC player id (none when the message carries none). */
        fun MPCMessage.getInnerMessages(): Map<String, MPCMessageData> = messages.orEmpty()

        /** The MPC library's number for the algorithm with SDK index [algorithm]. */
        fun mpcAlgorithmToCppAlgorithm(algorithm: Int): Int = SignatureAlgorithm.fromAlgorithm(algorithm).cppAlgorithmIndex

        /** The algorithm with the MPC library's number [cppAlgorithm]; UNKNOWN for null or another number. */
        fun cppMpcAlgorithmToCmpAlgorithm(cppAlgorithm: Int?): SignatureAlgorithm =
            SignatureAlgorithm.entries.firstOrNull { it != SignatureAlgorithm.UNKNOWN && it.cppAlgorithmIndex == cppAlgorithm }
                ?: SignatureAlgorithm.UNKNOWN
    }
}
