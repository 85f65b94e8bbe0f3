// Stands in for the wallet backend (a server that cannot be had): its certificate issuer and its
// cloud cosigner, which runs the other side of every MPC round with its own MPC library instance.
package com.pritelio.backend

import com.google.gson.Gson
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.core.mpc.MPCMessageData
import com.pritelio.sdk.bl.core.mpc.Phase
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/** The backend's service keys; each service certificate is its public key, player certificates are JWTs they sign. */
internal class CertificateIssuer(serviceNames: List<String>, private val signingService: String) {
    private val services: Map<String, KeyPair> = serviceNames.associateWith { newEcKeyPair() }

    /** Service name -> certificate text (hex X.509 of its public key); null when a name is not a service. */
    fun serviceCertificates(names: List<String>): Map<String, String>? =
        names.associateWith { services[it]?.public?.encoded?.toHexString() ?: return null }

    /** A player certificate: JWT {"playerId", "publicKey"} signed by [signingService]. */
    fun playerCertificate(playerId: String, publicKeyHex: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"ES256"}""".toByteArray())
        val payload = encoder.encodeToString(gson.toJson(mapOf("playerId" to playerId, "publicKey" to publicKeyHex)).toByteArray())
        val signature = sign(services.getValue(signingService).private, "$header.$payload".toByteArray(Charsets.US_ASCII))
        return "$header.$payload.${encoder.encodeToString(signature)}"
    }

    /** The public key (hex X.509) of a CSR "<hex public key>.<hex signature by that key over it>"; null when it does not verify. */
    fun csrPublicKey(csr: String): String? = runCatching {
        val (publicKeyHex, signatureHex) = csr.split(".")
        val publicKey = FullKeyDataConverter().toKey(publicKeyHex)
        val verified = Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(fromHexString(publicKeyHex))
            verify(fromHexString(signatureHex))
        }
        publicKeyHex.takeIf { verified }
    }.getOrNull()
}

/** A cosigner step failed: the MPC library's error, or a message that does not fit the flow. */
internal class CosignerError(message: String) : Exception(message)

/**
 * The cloud cosigner: one MPC player ([name]) for all keys, with its own signing key, whose
 * certificate the [issuer] signs. Its id in key K is getCloudPlayerId(K).
 */
internal class Cosigner(val name: String, issuer: CertificateIssuer) {
    val player = MPCPlayer(MPCPlayerType.CLOUD, name)
    private val mpc = MPCWrapper(player)
    private val signingKey = newEcKeyPair()
    val certificate: String = issuer.playerCertificate(name, signingKey.public.encoded.toHexString())

    fun cloudId(keyId: String) = player.getCloudPlayerId(keyId).toString()

    /** The cosigner's output of the first setup round of [keyId]. */
    fun startSetup(keyId: String, ids: List<String>, t: Long, ttl: Long, cppAlgorithm: Int) =
        checked(mpc.generateSetupCommitments(keyId, TENANT_ID, ids.toTypedArray(), t, ttl, cppAlgorithm))

    /** The cosigner's output of the first signing round of [txId]. */
    fun startSigning(
        keyId: String, txId: String, metaDataJson: String, hashes: String, chainCode: String, paths: String,
        ids: List<String>, eddsa: Boolean
    ) = checked(mpc.generateSignatureCommitment(keyId, txId, metaDataJson, hashes, chainCode, paths, ids.toTypedArray(), !eddsa, eddsa))

    /**
     * Adds players to the cosigner's share of [keyId]: hands out add-user shares of it for the
     * players [ids] of [newKeyId] and takes its own, which starts its setup of [newKeyId]. Returns
     * its signed shares message (sent as [keyId]'s player) and the output of that first setup round.
     */
    fun addUser(
        keyId: String, newKeyId: String, ids: List<String>, t: Long, ttl: Long, algorithm: SignatureAlgorithm
    ): Pair<MPCMessageData, Map<String, String>> {
        val result = mpc.addDeviceRequest(keyId, newKeyId, TENANT_ID, ids.toTypedArray(), t, ttl, algorithm.index, algorithm.cppAlgorithmIndex)
        checked(result)
        val shares = gson.fromJson(gson.toJsonTree(result), CMPShares::class.java)
        val own = shares.copy(keyId = cloudId(keyId))
        val output = checked(mpc.cmpAddUser(newKeyId, TENANT_ID, arrayOf(own), t, ttl, algorithm.cppAlgorithmIndex))
        return signed(MPCMessageData(cmpShares = shares), keyId) to output
    }

    /**
     * Runs the cosigner's side of the round the device's response names ([phase]), on the
     * device's output [data] from [sender] in flow [id]; returns the cosigner's output.
     */
    fun step(phase: Phase, id: String, sender: String, data: Map<String, String>): Map<String, String> = checked(
        when (phase) {
            Phase.STORE_CMP_SETUP_COMMITMENTS -> mpc.storeSetupCommitments(id, arrayOf(CMPCommitments(sender, data)))
            Phase.GENERATE_SETUP_PROOFS -> mpc.generateSetupProofs(id, arrayOf(CMPDecommitments(sender, data)))
            Phase.VERIFY_SETUP_PROOFS -> mpc.verifySetupProofs(id, arrayOf(CMPProofs(sender, data)))
            Phase.CREATE_CMP_SECRET -> mpc.createCMPSecret(id, arrayOf(CMPLargeFactorsProofs(sender, data)))
            Phase.CMP_ONLINE_MTA_REQUEST -> mpc.onCMPMTAMessage(id, arrayOf(CMPMTARequests(sender, data)))
            Phase.CMP_ONLINE_MTA_RESPONSE -> mpc.onCMPMTAMessageReply(id, arrayOf(CMPMTAResponses(sender, data)))
            Phase.CMP_ONLINE_MTA_VERIFY -> mpc.getSis(id, arrayOf(CMPDeltas(sender, data)))
            Phase.GET_CMP_SIGNATURE -> mpc.getCMPSignature(id, arrayOf(CMPGetSignature(sender, data)))
            Phase.STORE_EDDSA_SIGNING_COMMITMENTS ->
                mpc.storeEddsaSignatureCommitments(id, arrayOf(MPCEDDSACommitment(sender, data)), MPC_PROTOCOL_VERSION.toInt())
            Phase.R_BROADCAST -> mpc.onRBroadcast(id, arrayOf(MPCEDDSADecommitments(sender, data)))
            Phase.S_BROADCAST -> mpc.onSBroadcast(id, arrayOf(MPCEDDSASi(sender, data)))
            else -> throw CosignerError("$id: the cosigner has no round $phase")
        }
    )

    /** The cosigner's signed inner message for round [phase] of key [keyId], carrying its [output]. */
    fun roundMessage(phase: Phase, keyId: String, output: Map<String, String>): MPCMessageData =
        signed(
            when (phase) {
                Phase.STORE_CMP_SETUP_COMMITMENTS -> MPCMessageData(cmpCommitments = CMPCommitments(commitments = output))
                Phase.GENERATE_SETUP_PROOFS -> MPCMessageData(cmpDecommitments = CMPDecommitments(decommitments = output))
                Phase.VERIFY_SETUP_PROOFS -> MPCMessageData(cmpProofs = CMPProofs(proofs = output))
                Phase.CREATE_CMP_SECRET -> MPCMessageData(largeFactorsProofs = CMPLargeFactorsProofs(proofs = output))
                Phase.CMP_ONLINE_MTA_REQUEST -> MPCMessageData(cmpMtaRequests = CMPMTARequests(requests = output))
                Phase.CMP_ONLINE_MTA_RESPONSE -> MPCMessageData(cmpMTAResponses = CMPMTAResponses(responses = output))
                Phase.CMP_ONLINE_MTA_VERIFY -> MPCMessageData(cmpDeltas = CMPDeltas(deltas = output))
                Phase.GET_CMP_SIGNATURE -> MPCMessageData(cmpSignatures = CMPGetSignature(signatures = output))
                Phase.STORE_EDDSA_SIGNING_COMMITMENTS -> MPCMessageData(eddsaCommitments = MPCEDDSACommitment(commitments = output))
                Phase.R_BROADCAST -> MPCMessageData(mpcEDDSADecommitments = MPCEDDSADecommitments(decommitments = output))
                Phase.S_BROADCAST -> MPCMessageData(mpcEDDSASi = MPCEDDSASi(sis = output))
                else -> throw CosignerError("$keyId: the cosigner has no round $phase")
            },
            keyId
        )

    /** Marks [data] as the cosigner's message in key [keyId] and signs it (hex SHA256withECDSA over its signed content). */
    fun signed(data: MPCMessageData, keyId: String): MPCMessageData {
        val unsigned = data.copy(sender = cloudId(keyId), senderType = MPCPlayerType.CLOUD, version = MPC_PROTOCOL_VERSION.toInt())
        return unsigned.copy(signature = sign(signingKey.private, unsigned.signedContent().toByteArray()).toHexString())
    }

    fun cancel(id: String) {
        mpc.cancelKeyCreation(id)
        mpc.cancelSigning(id)
    }

    /** The round output as receiver -> value; the MPC library's error result throws. */
    private fun checked(result: HashMap<String, Any>): Map<String, String> {
        result["error"]?.let { throw CosignerError("MPC library error ${result["errorCode"]}: $it") }
        return result.mapValues { it.value.toString() }
    }

    companion object {
        /** The tenant the SDK's MPC rounds name. */
        const val TENANT_ID = "DEFAULT_TENANT_ID"
    }
}

/** Hex of [share] encrypted to the RSA public key [publicKeyHex] (hex X.509), RSA-OAEP with SHA-256 and MGF1 SHA-256. */
internal fun encryptShare(publicKeyHex: String, share: ByteArray): String {
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(fromHexString(publicKeyHex)))
    val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
    return cipher.doFinal(share).toHexString()
}

private val gson = Gson()

internal fun newEcKeyPair(): KeyPair =
    KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

private fun sign(key: PrivateKey, data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
    initSign(key)
    update(data)
    sign()
}
