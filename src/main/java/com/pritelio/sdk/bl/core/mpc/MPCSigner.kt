/*
 * Runs one device's side of multi-party key setup, key sharing, signing and takeover, with one
 * public method per protocol step. Each step checks every inner message of the incoming MPCMessage
 * against the certificate repository, collects the per-sender payloads tagged with the sender's
 * key id, hands them to the MPCWrapper under the message's transaction id, and wraps the checked
 * result in an MPCResponse signed by the signature provider. That response names the phase of the
 * following step, so setup runs startSetup, STORE_CMP_SETUP_COMMITMENTS, GENERATE_SETUP_PROOFS,
 * VERIFY_SETUP_PROOFS and CREATE_CMP_SECRET. Signing leaves startSigning either as
 * CMP_ONLINE_MTA_REQUEST, CMP_ONLINE_MTA_RESPONSE, CMP_ONLINE_MTA_VERIFY, GET_CMP_SIGNATURE and
 * SIGNATURE, or as STORE_EDDSA_SIGNING_COMMITMENTS, R_BROADCAST, S_BROADCAST and SIGNATURE. Shared
 * state is small: keys finished by createCMPSecret wait in keysToBackUp until destroy clears them
 * and sets the destroyed flag.
 */
package com.pritelio.sdk.bl.core.mpc

import android.content.Context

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
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.client.mpcwrapper.models.toPlayerIds
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.base.zeroBytes
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.checkForMessageDetails
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.checkValidAlgorithm
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.checkValidMessage
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.checkValidResult
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.checkVersion
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.cppMpcAlgorithmToCmpAlgorithm
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.getInnerMessages
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.getTransaction
import com.pritelio.sdk.bl.core.mpc.MPCSignerValidator.Companion.mpcAlgorithmToCppAlgorithm
import com.pritelio.sdk.bl.core.storage.models.DeviceModel
import com.pritelio.sdk.bl.core.storage.models.Transaction
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.takeover.TakeoverData
import com.pritelio.sdk.bl.testframework.fortests.signerInitialized

/**
 * Main mpc handler class.
 *
 * A class that is responsible for the coordination between the [MPCWrapper] and the application.
 * also responsible for parsing the mpc protocol messages and handling them by specific phase of signing transaction
 */

class MPCSigner(
    context: Context,
    val deviceId: String,
    private val mpcWrapper: MPCWrapper,
    private val signatureProvider: KeyedSignatureProvider,
    private val certificateRepository: CertificateRepository = CertificateRepo(context, deviceId)){

    /**
     * Within this class, createCMPSecret appends one MPCKey per call and destroy empties the list;
     * the list is public and mutable, so other code can read or change it too.
     */
    val keysToBackUp = arrayListOf<MPCKey>()
    /**
     * Derived once from deviceId; it is the sender id stamped on every MPCResponse this signer
     * builds.
     */
    val playerId: String = DeviceModel.getPlayerId(deviceId)
    init{
        // Runs once for each constructed signer, before any step method can be called.
        signerInitialized("DEFAULT_TENANT_ID")
    }

    /**
     * A null transaction fails with code 1028. A transaction whose own validate() result is not
     * valid fails with code 1027, carrying the validator's message or a fallback text. Otherwise
     * the same non-null transaction is returned. Used by both startSignersDiscovery and
     * startSigning.
     */
    private fun validateTransaction(transaction: Transaction?): Transaction {
        val tx = transaction ?: throw InvalidData("transaction is null", 1028)
        val err = tx.validate()
        if (!err.isValid()) {
            throw InvalidData(err.message ?: "transaction is invalid", 1027)
        }
        return tx
    }


    /**
     * creates an add user request
     */
    fun addDeviceRequest(message: MPCMessage): PayloadResponse {

        // Pulls the payload (algorithm, key ids, players, t, ttl) out of the message; everything
        // below reads from it.
        val payload = checkForMessageDetails(message)

        val algorithm = payload.algorithm

        checkValidAlgorithm(algorithm)

        // An empty string for either key id, or an empty player list, is rejected here with code
        // 1043, before the wrapper is touched.
        if (payload.keyId.isEmpty() || payload.newKeyId.isEmpty() || payload.newPlayers.isEmpty()) {
            throw InvalidData("missing parameters", 1043)
        }

        // Player ids are built against the new key id, not the existing one, because the request
        // targets the new key.
        val players = payload.newPlayers.toPlayerIds(payload.newKeyId)

        // The raw algorithm index and this converted value's native index are both passed to the
        // wrapper.
        val safeAlgorithm = SignatureAlgorithm.fromAlgorithm(algorithm)

        val response = mpcWrapper.addDeviceRequest(
            payload.keyId,
            payload.newKeyId,
            "DEFAULT_TENANT_ID",
            players.toTypedArray(),
            payload.t,
            payload.ttl,
            algorithm,
            safeAlgorithm.cppAlgorithmIndex
        )

        // A bad wrapper result throws here, so nothing is signed or returned for a failed request.
        checkValidResult(response)

        // The response is filed under the new key id, and its recipients are the new players.
        val mpcResponse = MPCResponse(
            playerId, payload.newKeyId, Phase.CMP_ADD_USER, response, players.toTypedArray()
        )
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * cancel key creation
     */
    fun cancelKeyCreation(keyId: String) = mpcWrapper.cancelKeyCreation(keyId)

    /**
     * cancels the signing of the message's transaction
     */
    fun cancelSigning(message: MPCMessage) {
        // The transaction id pulled from the message selects which signing session the wrapper
        // cancels.
        val id = message.getTransaction()
        mpcWrapper.cancelSigning(id)
    }

    /**
     * handles the add user shares and returns the signed response
     */
    suspend fun cmpAddUser(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()

        // A set, so a player named in the shares of several senders is listed once; for example,
        // two senders both sharing to player A give one entry for A.
        val players = hashSetOf<String>()
        val cmpShares = arrayListOf<CMPShares>()
        // -1 means "not seen yet": the first share fixes t and ttl, and every later share must
        // match them.
        var t = -1L
        var ttl = -1L
        var algorithm: SignatureAlgorithm = SignatureAlgorithm.UNKNOWN
        // Each inner message is keyed by the sender's key id.
        for (singleShare in innerMessages) {
            val keyId = singleShare.key
            val messageData = singleShare.value

            checkValidMessage(keyId, messageData, certificateRepository)

            val shares = messageData.cmpShares ?: throw InvalidData("missing shares", 1024)

            var shareAlgo = shares.algorithm
            if (shareAlgo == SignatureAlgorithm.UNKNOWN.index) {
                // an algorithm of 0 falls back to CMP ECDSA secp256k1
                shareAlgo = SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.index
            }

            // Checked after the fallback above, so an index of 0 passes as secp256k1.
            checkValidAlgorithm(shareAlgo)
            val shareSafeAlgo = SignatureAlgorithm.fromAlgorithm(shareAlgo)

            // The first share fixes the algorithm for the whole batch. For example, a secp256k1
            // share followed by an EdDSA share throws WrongAlgorithm carrying the secp256k1 index.
            if (algorithm == SignatureAlgorithm.UNKNOWN) {
                algorithm = shareSafeAlgo
            } else if (algorithm != shareSafeAlgo) {
                throw WrongAlgorithm(algorithm.index, 1053)
            }

            if (t == -1L) {
                t = shares.t
            } else if (t != shares.t) {
                throw InvalidData("unexpected t:${shares.t}, expected t:$t", 1025)
            }

            if (ttl == -1L) {
                ttl = shares.ttl
            } else if (ttl != shares.ttl) {
                throw InvalidData(
                    "unexpected ttl:${shares.ttl}, expected ttl:$ttl",
                    1026
                )
            }

            // The share's key id is overwritten with the sender key from the map, so the wrapper
            // attributes each share to its verified sender.
            shares.keyId = keyId
            cmpShares.add(shares)
            // The recipients of the response are the union of the player keys across all share
            // maps.
            for (player in shares.shares.keys) {
                players.add(player)
            }
        }
        // With no inner messages, t and ttl are still -1 and the algorithm is UNKNOWN when they
        // reach the wrapper.
        val response = mpcWrapper.cmpAddUser(
            id,
            "DEFAULT_TENANT_ID",
            cmpShares.toTypedArray(),
            t,
            ttl,
            algorithm.cppAlgorithmIndex
        )

        checkValidResult(response)

        // Uses the same next phase as startSetup, so an added user continues through the regular
        // setup commitment step.
        val mpcResponse = MPCResponse(
            playerId, id, Phase.STORE_CMP_SETUP_COMMITMENTS, response, players.toTypedArray()
        )
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * cmpMTARequest function wrapper
     */
    suspend fun cmpMTARequest(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        // Inputs and signers are filled in the iteration order of innerMessages, so the two lists
        // stay index-aligned.
        val msg_in = arrayListOf<CMPMTARequests>()
        val signers = arrayListOf<String>()
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            // The version returned by checkVersion is not kept here; the call only checks each
            // message.
            checkVersion(messageData)
            val mta_request =
                messageData.cmpMtaRequests ?: throw InvalidData(
                    "Missing cmpMtaRequests",
                    1029
                )
            // A null payload and one that fails isValid both give the same message and code 1029.
            if (!mta_request.isValid()) {
                throw InvalidData("Missing cmpMtaRequests", 1029)
            }
            // The sender key from the map replaces whatever key id the payload carried.
            mta_request.keyId = keyId
            msg_in.add(mta_request)
            signers.add(keyId)
        }
        // The wrapper answers the MTA requests of all senders for this transaction in one call.
        val response = mpcWrapper.onCMPMTAMessage(id, msg_in.toTypedArray())

        checkValidResult(response)
        val mpcResponse = MPCResponse(playerId, id, Phase.CMP_ONLINE_MTA_RESPONSE, response, signers.toTypedArray())
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * cmpMTAResponse function wrapper
     */
    suspend fun cmpMTAResponse(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val msg_in = arrayListOf<CMPMTAResponses>()
        val signers = arrayListOf<String>()
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            // As in the request step, every sender must pass both the certificate check and the
            // version check before its data is used.
            checkVersion(messageData)
            val mta_response =
                messageData.cmpMTAResponses ?: throw InvalidData(
                    "Missing cmpMTAResponses",
                    1030
                )
            if (!mta_response.isValid()) {
                throw InvalidData("Missing cmpMTAResponses", 1030)
            }
            mta_response.keyId = keyId
            msg_in.add(mta_response)
            signers.add(keyId)
        }
        // The replies of all senders are handed over together under the transaction id.
        val response = mpcWrapper.onCMPMTAMessageReply(id, msg_in.toTypedArray())

        checkValidResult(response)
        val mpcResponse = MPCResponse(playerId, id, Phase.CMP_ONLINE_MTA_VERIFY, response, signers.toTypedArray())
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * cmpMTAVerify function wrapper
     */
    suspend fun cmpMTAVerify(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val msg_in = arrayListOf<CMPDeltas>()
        val signers = arrayListOf<String>()
        // Same collection loop as the MTA steps; here each sender contributes its deltas, and a
        // missing or invalid one fails with code 1031.
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            checkVersion(messageData)
            val deltas =
                messageData.cmpDeltas ?: throw InvalidData(
                    "Missing cmpDeltas",
                    1031
                )
            if (!deltas.isValid()) {
                throw InvalidData("Missing cmpDeltas", 1031)
            }
            deltas.keyId = keyId
            msg_in.add(deltas)
            signers.add(keyId)
        }
        // The wrapper turns the collected deltas into this signer's signature parts, which go out
        // under GET_CMP_SIGNATURE.
        val response = mpcWrapper.getSis(id, msg_in.toTypedArray())
        checkValidResult(response)
        val mpcResponse = MPCResponse(playerId, id, Phase.GET_CMP_SIGNATURE, response, signers.toTypedArray())
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * createCMPSecret function wrapper
     */
    suspend fun createCMPSecret(message: MPCMessage) {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val signers = arrayListOf<String>()
        val msg_in = arrayListOf<CMPLargeFactorsProofs>()
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            // Only a null payload is rejected in this step; no isValid or version check is applied
            // to the large-factors proofs.
            val largeFactorsProof =
                messageData.largeFactorsProofs ?: throw InvalidData(
                    "Missing largeFactorsProofs",
                    1039
                )
            largeFactorsProof.keyId = keyId
            msg_in.add(largeFactorsProof)
            signers.add(keyId)
        }

        // The final setup step: the wrapper combines all senders' proofs into this device's key
        // material for the transaction id.
        val response = mpcWrapper.createCMPSecret(id, msg_in.toTypedArray())
        checkValidResult(response)

        // All three fields must be present; otherwise InvalidResponse is thrown and no key is
        // recorded.
        if (
            response.isEmpty() ||
            !response.containsKey("pubkey") ||
            !response.containsKey("privkey") ||
            !response.containsKey("algorithm")
        ) throw InvalidResponse
        // The private key comes back as a hex string and is stored as bytes, while the public key
        // stays a string; a non-String value makes the cast throw.
        val pri_key = fromHexString(response["privkey"] as String)
        val pub_key = response["pubkey"] as String

        // The cast to Int? lets a null algorithm value reach the converter instead of failing on
        // the cast.
        val mpcAlgorithm = cppMpcAlgorithmToCmpAlgorithm(response["algorithm"] as Int?)

        // Both blobs are read from the wrapper's storage under the transaction id, after the
        // secret has been created, and they travel with the key.
        val auxiliaryKeys = mpcWrapper.loadData(MPCNameSpace.AuxiliaryKeys.namespace, id)
        val metaData = mpcWrapper.loadData(MPCNameSpace.MetaData.namespace, id)
        // The transaction id doubles as the key id of the new MPCKey.
        val mpcKey = MPCKey(id, pri_key, pub_key, mpcAlgorithm.index, auxiliaryKeys, metaData)
        // This phase sends no response; its only output is the key added to keysToBackUp.
        keysToBackUp.add(mpcKey)
    }

    /**
     * Set only by destroy and never reset; isDestroyed reads it.
     */
    private var destroyed = false

    /**
     * clears the keys to back up and destroys the mpc references
     */
    fun destroy() {
        // Keys waiting for backup are dropped before the wrapper's references are released. After
        // this call, isDestroyed reports true.
        keysToBackUp.clear()
        destroyed = true
        mpcWrapper.destroyRefs()
    }

    /**
     * generate Proofs function wrapper
     */
    suspend fun generateCMPSetupProofs(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val signers = arrayListOf<String>()
        val msg_in = arrayListOf<CMPDecommitments>()
        // Each sender must supply valid decommitments (code 1037), tagged with its own key id.
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            val decommitments =
                messageData.cmpDecommitments ?: throw InvalidData(
                    "Missing decommitments",
                    1037
                )
            if (!decommitments.isValid()) {
                throw InvalidData("Missing decommitments", 1037)
            }
            decommitments.keyId = keyId
            msg_in.add(decommitments)
            signers.add(keyId)
        }
        // The wrapper produces this device's setup proofs from everyone's decommitments.
        val response = mpcWrapper.generateSetupProofs(id, msg_in.toTypedArray())
        checkValidResult(response)
        val mpcResponse = MPCResponse(playerId, id, Phase.VERIFY_SETUP_PROOFS, response, signers.toTypedArray())
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * get CMPSignature function wrapper
     */
    suspend fun getCMPSignature(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val signers = arrayListOf<String>()
        val msg_in = arrayListOf<CMPGetSignature>()
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            // Every signature part must come from a message that passes the version check.
            checkVersion(messageData)
            val signatures =
                messageData.cmpSignatures ?: throw InvalidData(
                    "Missing cmpSignatures",
                    1032
                )
            if (!signatures.isValid()) {
                throw InvalidData("Missing cmpSignatures", 1032)
            }
            signatures.keyId = keyId
            msg_in.add(signatures)
            signers.add(keyId)
        }
        // The wrapper combines all parts into the signature; the response goes out under the
        // terminal SIGNATURE phase.
        val response = mpcWrapper.getCMPSignature(id, msg_in.toTypedArray())
        checkValidResult(response)
        val mpcResponse = MPCResponse(playerId, id, Phase.SIGNATURE, response, signers.toTypedArray())
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * None of the step methods in this class consult this flag.
     */
    fun isDestroyed(): Boolean {
        return destroyed
    }

    /**
     * takeover's entry point.
     * decrypts the cloud player shares of the takeover message and collects the chain code
     */
    suspend fun handleTakeoverMessage(
        message: MPCMessage, encrypter: RSAMemoryPasswordCryptoPreference
    ): TakeoverData {
        // Empty means no chain code has been seen yet; after the first sender, every sender must
        // carry the same non-empty value.
        var chainCode = ""
        // Maps each player key to the set of hex-encoded values recovered for it.
        val playerShares = HashMap<String, HashSet<String>>()
        val innerMessages = message.getInnerMessages()

        for ((senderId, messageData) in innerMessages) {
            checkValidMessage(senderId, messageData, certificateRepository)
            val messagePlayerShares =
                messageData.playerShares ?: throw InvalidData(
                    "Missing playerShares",
                    1040
                )
            if (!messagePlayerShares.isValid()) {
                throw InvalidData("Missing playerShares", 1040)
            }

            // A missing chaincode object and an empty chain code both fail with code 1041.
            val savedChainCode = messageData.chaincode?.chaincode ?: ""
            if (savedChainCode.isEmpty()) {
                throw InvalidData("Missing chainCode", 1041)
            }

            // For example, a first sender with chain code "ab" and a second with "cd" fails with
            // code 1042.
            if (chainCode.isNotEmpty() && chainCode != savedChainCode) {
                throw InvalidData(
                    "ChainCodes are not identical. $chainCode vs $savedChainCode",
                    1042
                )
            }
            chainCode = savedChainCode

            // Each entry maps a player key to a hex string. The decoded bytes are stored in the
            // encrypter under that player key and then read back through it.
            messagePlayerShares.playerShares?.let {
                for (singleShare in it) {
                    val oneTimePadBlock = ByteArray(16)
                    encrypter.setEncryptedValue(
                        fromHexString(singleShare.value),
                        singleShare.key,
                        zeroBytes(oneTimePadBlock),
                        zeroBytes(ByteArray(16))
                    )

                    // Reads back the value just stored under the same player key.
                    val recoveredValue = encrypter.value(singleShare.key, "".toCharArray())
                    //  checking if the recovered value is valid
                    if (
                        recoveredValue.error != null ||
                        recoveredValue.result == null ||
                        isZeroBytes(recoveredValue.result)
                    ) {
                        Logger.e("$deviceId - recovering value is not valid, result:${recoveredValue.result}")
                        Logger.e("$deviceId - error:${recoveredValue.error}")
                        Logger.e("$deviceId - result is empty - result size:${recoveredValue.result?.size}")
                        continue
                    }
                    // Recovered bytes are kept as hex. The per-player set drops identical
                    // recoveries from different senders but keeps distinct ones.
                    val key = recoveredValue.result.toHexString()
                    val playerShare = playerShares[singleShare.key] ?: hashSetOf()
                    playerShare.add(key)
                    playerShares[singleShare.key] = playerShare
                }
            }
        }
        // This covers every share failing to recover as well as messages that carried no share
        // entries.
        if (playerShares.isEmpty()) {
            throw FailedToDecryptData("No decrypted cloud player shares")
        }
        // The single agreed chain code travels together with all recovered shares.
        return TakeoverData(chainCode, playerShares)
    }

    /**
     * broadcast's R function wrapper
     */
    suspend fun rBroadcast(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val decommitments = arrayListOf<MPCEDDSADecommitments>()
        val signers = arrayListOf<String>()
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            // Each sender's R decommitment must be present and valid, otherwise the step fails
            // with code 1034.
            val rs =
                messageData.mpcEDDSADecommitments ?: throw InvalidData("Missing Rs", 1034)
            if (!rs.isValid()) {
                throw InvalidData("Missing Rs", 1034)
            }
            rs.keyId = keyId
            decommitments.add(rs)
            signers.add(keyId)
        }
        // The wrapper processes all senders' R values for the transaction in one call.
        val response = mpcWrapper.onRBroadcast(id, decommitments.toTypedArray())
        checkValidResult(response)
        val mpcResponse = MPCResponse(playerId, id, Phase.S_BROADCAST, response, signers.toTypedArray())
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * broadcast's S function wrapper
     */
    suspend fun sBroadcast(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val sis = arrayListOf<MPCEDDSASi>()
        val signers = arrayListOf<String>()
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            // Each sender's s_i must be present and valid, otherwise the step fails with code
            // 1035.
            val si =
                messageData.mpcEDDSASi ?: throw InvalidData("Missing s_i", 1035)
            if (!si.isValid()) {
                throw InvalidData("Missing s_i", 1035)
            }
            si.keyId = keyId
            sis.add(si)
            signers.add(keyId)
        }
        val response = mpcWrapper.onSBroadcast(id, sis.toTypedArray())
        checkValidResult(response)
        // The EdDSA path ends in the same SIGNATURE phase as the CMP path.
        val mpcResponse = MPCResponse(playerId, id, Phase.SIGNATURE, response, signers.toTypedArray())
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * setup function wrapper
     */
    fun startSetup(message: MPCMessage): PayloadResponse {
        val payload = checkForMessageDetails(message)
        val algorithm = payload.algorithm

        checkValidAlgorithm(algorithm)
        val id = payload.keyId
        // Cosigner ids are derived against the key being set up.
        val cosigners = payload.players.toPlayerIds(id)
        // Setup converts the algorithm with mpcAlgorithmToCppAlgorithm, while addDeviceRequest
        // uses SignatureAlgorithm's native index.
        val cppAlgorithm = mpcAlgorithmToCppAlgorithm(algorithm)
        // The wrapper generates this device's first-round setup commitments; the cosigners are
        // also the recipients of the response.
        val response = mpcWrapper.generateSetupCommitments(
            id, "DEFAULT_TENANT_ID", cosigners.toTypedArray(), payload.t, payload.ttl, cppAlgorithm
        )
        checkValidResult(response)
        val mpcResponse = MPCResponse(
            playerId, id, Phase.STORE_CMP_SETUP_COMMITMENTS, response, cosigners.toTypedArray()
        )
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * signers discovery request handler. prepare the key ids.
     */
    fun startSignersDiscovery(message: MPCMessage): PayloadResponse {
        // apply sets this signer's deviceId on the message's own transaction object before
        // validation. A null transaction skips apply and fails with code 1028.
        val transaction = message.mpcTransaction?.apply { deviceId = this@MPCSigner.deviceId }
        val tx = validateTransaction(transaction)

        // No wrapper call is made in this step: the response only echoes the transaction id and
        // the key ids the transaction lists for discovery.
        val response = hashMapOf<String, Any>()
        response["txId"] = tx.id
        response["discoveredKeys"] = tx.discoveryKeyIds

        // Built without a recipient list, unlike the other steps.
        val mpcResponse = MPCResponse(
            playerId, tx.id, Phase.SIGNER_DISCOVERY_RESPONSE, response
        )
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * first signing step handler. generates the signature commitment
     */
    fun startSigning(message: MPCMessage): PayloadResponse {
        val tx = validateTransaction(message.mpcTransaction)

        // A missing payload or algorithm becomes the UNKNOWN index, which checkValidAlgorithm then
        // judges.
        val algorithm = message.payload?.algorithm ?: SignatureAlgorithm.UNKNOWN.index
        checkValidAlgorithm(algorithm)
        val safeAlgorithm = SignatureAlgorithm.fromAlgorithm(algorithm)

        // The chain code, hashes and derivation paths are serialized from the transaction metadata
        // for the wrapper.
        val chainCode = tx.transactionMetaData.serializedChainCode()
        val hashes = tx.transactionMetaData.serializedPayloads()
        val dPaths = tx.transactionMetaData.serializedPaths()
        val playerShareIds = arrayListOf<String>()

        // MOBILE and ENDUSER players use their own id, a CLOUD player uses an id derived from the
        // transaction's key id, and NONE maps to null. For example, [MOBILE p1, CLOUD c, NONE]
        // yields two ids.
        for (singleID in tx.players.map {
            when (it.type) {
                MPCPlayerType.MOBILE,
                MPCPlayerType.ENDUSER -> it.playerId
                MPCPlayerType.CLOUD -> it.getCloudPlayerId(tx.keyId).toString()
                MPCPlayerType.NONE -> null
            }
        }) {
            // Null ids from NONE players are dropped, so only real participants are sent to the
            // wrapper and listed as recipients.
            singleID?.apply { playerShareIds.add(this) }
        }

        // The two flags tell the wrapper which protocol family to start a commitment for.
        val response = mpcWrapper.generateSignatureCommitment(
            tx.keyId,
            tx.id,
            tx.metaDataJson,
            hashes,
            chainCode,
            dPaths,
            playerShareIds.toTypedArray(),
            safeAlgorithm.isCMPAlgorithm(),
            safeAlgorithm.isEDDSA()
        )

        checkValidResult(response)

        // Only EdDSA goes to the commitment-storing phase; every other valid algorithm continues
        // with the CMP MTA request.
        val phase = if (safeAlgorithm.isEDDSA()) Phase.STORE_EDDSA_SIGNING_COMMITMENTS else Phase.CMP_ONLINE_MTA_REQUEST
        val mpcResponse = MPCResponse(
            playerId,
            tx.id,
            phase,
            response,
            playerShareIds.toTypedArray()
        )
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * saves the setup commitments
     */
    suspend fun storeCMPSetupCommitments(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val signers = arrayListOf<String>()
        val commitments = arrayListOf<CMPCommitments>()

        // Each sender's setup commitments must be present and valid, otherwise the step fails with
        // code 1036.
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            val messageCommitments =
                messageData.cmpCommitments ?: throw InvalidData(
                    "Missing commitments",
                    1036
                )
            if (!messageCommitments.isValid()) {
                throw InvalidData(
                    "Missing commitments",
                    1036
                )
            }
            messageCommitments.keyId = keyId
            commitments.add(messageCommitments)
            signers.add(keyId)
        }
        // The wrapper stores everyone's commitments before any proofs are generated, which is why
        // the next phase is GENERATE_SETUP_PROOFS.
        val response = mpcWrapper.storeSetupCommitments(id, commitments.toTypedArray())
        checkValidResult(response)
        val mpcResponse = MPCResponse(
            playerId, id, Phase.GENERATE_SETUP_PROOFS, response, signers.toTypedArray()
        )
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * stores the signers' EdDSA commitments
     */
    suspend fun storeEddsaSigningCommitments(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val commitments = arrayListOf<MPCEDDSACommitment>()
        val signers = arrayListOf<String>()
        // Starts at the minimum version. Each sender's checked version overwrites it, so the value
        // from the last message iterated is passed on, or the minimum if there are no messages.
        var version = MPC_MIN_VERSION.toInt()
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            version = checkVersion(messageData)
            val signerCommitments =
                messageData.eddsaCommitments
                    ?: throw InvalidData("Missing commitments", 1033)
            if (!signerCommitments.isValid()) {
                throw InvalidData("Missing commitments", 1033)
            }
            signerCommitments.keyId = keyId
            commitments.add(signerCommitments)
            signers.add(keyId)
        }

        // Unlike the CMP steps, the wrapper receives the version explicitly here.
        val response =
            mpcWrapper.storeEddsaSignatureCommitments(id, commitments.toTypedArray(), version)
        checkValidResult(response)

        val mpcResponse = MPCResponse(
            playerId,
            id,
            Phase.R_BROADCAST,
            response,
            signers.toTypedArray()
        )
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }

    /**
     * verifies the setup proofs
     */
    suspend fun verifyCMPSetupProofs(message: MPCMessage): PayloadResponse {
        val id = message.getTransaction()
        val innerMessages = message.getInnerMessages()
        val signers = arrayListOf<String>()
        val proofs = arrayListOf<CMPProofs>()
        // Each sender's setup proofs must be present and valid, otherwise the step fails with code
        // 1038.
        for ((keyId, messageData) in innerMessages) {
            checkValidMessage(keyId, messageData, certificateRepository)
            val cmpProofs =
                messageData.cmpProofs ?: throw InvalidData("Missing proofs", 1038)
            if (!cmpProofs.isValid()) {
                throw InvalidData("Missing proofs", 1038)
            }
            cmpProofs.keyId = keyId
            proofs.add(cmpProofs)
            signers.add(keyId)
        }
        // Once the proofs verify, the response points to CREATE_CMP_SECRET, the setup step that
        // returns no response.
        val response = mpcWrapper.verifySetupProofs(id, proofs.toTypedArray())
        checkValidResult(response)
        val mpcResponse = MPCResponse(playerId, id, Phase.CREATE_CMP_SECRET, response, signers.toTypedArray())
        return PayloadResponse(mpcResponse).signed(signatureProvider)
    }
}
