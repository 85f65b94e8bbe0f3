/*
 * Calls MPCSigner's per-phase handlers directly with hand-built MPCMessage values and checks the
 * numeric code each rejected message carries. code() runs a suspend block and returns the code of
 * the InvalidData or WrongAlgorithm it throws. It fails the test when the block returns normally
 * or throws anything else. Most tests first register a key through MpcTestHost, so the signer
 * owned by the device's IncomingMessagesManager holds real key state and the backend's cosigner
 * can sign inner messages. One test builds a separate MPCSigner with no registered key. tearDown
 * closes the host, stopping its pollers and removing the device.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.backend.encryptShare
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.storage.models.Transaction
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MPCSigner's rules on messages built as the backend builds them, inner messages signed by the
 * backend's cosigner (whose certificate the device's CertificateRepo fetches from the backend).
 */
@RunWith(RobolectricTestRunner::class)
class MPCSignerRulesTest {
    private val host = MpcTestHost()

    @After
    fun tearDown() = host.close()

    /** The code of the MPC error [block] throws. */
    private fun code(block: suspend () -> Any?): Int = when (val e = runCatching { runBlocking { block() } }.exceptionOrNull()) {
        is InvalidData -> e.code
        is WrongAlgorithm -> e.code
        else -> throw AssertionError("expected an MPC error, got $e")
    }

    @Test
    fun addDeviceRequestNeedsEveryIdAndAddUserTakesOnlyAgreeingSignedShares() {
        val keyId = host.register(Algorithm.ECDSA_SECP256K1)
        val signer = IncomingMessagesManager.getInstance(host.deviceId).signer
        val newKeyId = "new-$keyId"

        val request = MPCMessagePayload(
            Phase.ADD_DEVICE_REQUEST, keyId, keyId, newKeyId,
            newPlayers = listOf(MPCPlayer(MPCPlayerType.MOBILE, "joining"), host.cosigner.player), t = 2, algorithm = 1
        )
        // A complete request is answered with a CMP_ADD_USER payload for the new key id, listing
        // the joining player and then the cosigner's cloud id for that new key.
        val answer = signer.addDeviceRequest(MPCMessage("m", request)).payload
        assertEquals(Phase.CMP_ADD_USER to newKeyId, answer.phase to answer.transaction)
        assertEquals(listOf("joining", host.cosigner.cloudId(newKeyId)), answer.players!!.toList())
        // Blanking keyId, blanking newKeyId, or emptying the new players each gives the same code
        // 1043.
        for (missing in listOf(request.copy(keyId = ""), request.copy(newKeyId = ""), request.copy(newPlayers = emptyList()))) {
            assertEquals(1043, code { signer.addDeviceRequest(MPCMessage("m", missing)) })
        }

        // Each share is signed by the cosigner in the name of from and carries this device's
        // share; the defaults t=2, ttl=0 and algorithm=1 agree with the request above.
        fun share(from: String, t: Long = 2, ttl: Long = 0, algorithm: Int = 1) = host.cosigner.signed(
            MPCMessageData(cmpShares = CMPShares(algorithm = algorithm, t = t, ttl = ttl, pubkey = "pk", shares = mapOf(host.deviceId to "share of $from"))),
            from
        )
        // Shares are keyed by sender, so two shares from the same name would collapse into one
        // entry.
        fun addUser(vararg shares: MPCMessageData) =
            MPCMessage("m", MPCMessagePayload(Phase.CMP_ADD_USER, newKeyId, keyId, newKeyId), shares.associateBy { it.sender!! })

        // algorithm 0 stands for CMP ECDSA
        assertEquals(Phase.STORE_CMP_SETUP_COMMITMENTS, runBlocking { signer.cmpAddUser(addUser(share("a", algorithm = 0), share("b"))) }.payload.phase)
        // Shares that disagree on t, on ttl or on algorithm give 1025, 1026 and 1053 respectively,
        // whereas 0 next to 1 was accepted above.
        assertEquals(1025, code { signer.cmpAddUser(addUser(share("a"), share("b", t = 3))) })
        assertEquals(1026, code { signer.cmpAddUser(addUser(share("a"), share("b", ttl = 5))) })
        assertEquals(1053, code { signer.cmpAddUser(addUser(share("a"), share("b", algorithm = 2))) })
        // A signed entry with no cmpShares gives 1024.
        assertEquals(1024, code { signer.cmpAddUser(addUser(host.cosigner.signed(MPCMessageData(), "a"))) })
        // t is changed after the cosigner signed, and the share is sent alone so there is nothing
        // to disagree with; the expected code is 1047.
        val altered = share("a").let { it.copy(cmpShares = it.cmpShares!!.copy(t = 3)) }
        assertEquals(1047, code { signer.cmpAddUser(addUser(altered)) })
    }

    @Test
    fun aMessageNeedsItsPartsAndAValidTransaction() {
        // A separate signer with its own MPCWrapper and signature provider, independent of the
        // device's IncomingMessagesManager; no key is registered for it.
        val signer = MPCSigner(
            host.context, host.deviceId, MPCWrapper(MPCPlayer(MPCPlayerType.MOBILE, host.deviceId)),
            KeyedSignatureProvider(host.context, host.deviceId)
        )
        val payload = MPCMessagePayload(Phase.START_SIGNING, "tx", "key", algorithm = 1)
        val tx = Transaction("tx", "key", players = listOf(MPCPlayer(MPCPlayerType.MOBILE, host.deviceId)))

        // With no transaction startSigning gives 1028; a transaction with an empty id or an empty
        // keyId gives 1027; a transaction with no payload gives 1050.
        assertEquals(1028, code { signer.startSigning(MPCMessage("m", payload)) })
        assertEquals(1027, code { signer.startSigning(MPCMessage("m", payload, null, tx.copy(id = ""))) })
        assertEquals(1027, code { signer.startSigning(MPCMessage("m", payload, null, tx.copy(keyId = ""))) })
        assertEquals(1050, code { signer.startSigning(MPCMessage("m", null, null, tx)) })
        val discovery = payload.copy(phase = Phase.SIGNER_DISCOVERY)
        assertEquals(1028, code { signer.startSignersDiscovery(MPCMessage("m", discovery)) })
        // Given a transaction carrying discoveryKeyIds, discovery answers with data holding the
        // transaction id and those key ids.
        val discovered = signer.startSignersDiscovery(MPCMessage("m", discovery, null, Transaction("tx", discoveryKeyIds = listOf("k1")))).payload
        assertEquals(mapOf("txId" to "tx", "discoveredKeys" to listOf("k1")), discovered.data)

        // A message with only an id fails startSetup with 1044; an MTA request whose payload has
        // no transaction fails with 1045.
        assertEquals(1044, code { signer.startSetup(MPCMessage("m")) })
        assertEquals(1045, code { signer.cmpMTARequest(MPCMessage("m", payload.copy(transaction = null))) })
    }

    @Test
    fun takeoverDecryptsTheSharesEncryptedToItsKeyWithOneChainCode() {
        val keyId = host.register(Algorithm.ECDSA_SECP256K1)
        val signer = IncomingMessagesManager.getInstance(host.deviceId).signer
        val repo = ServiceLocator.getInstance().getTakeoverRepo(host.context, host.deviceId)
        // The takeover is requested with the repo's public key, so the backend encrypts the
        // returned shares to that key.
        val takeoverId = runBlocking { host.api.requestEndUserTakeover(TakeoverRequestBody(repo.publicKey())).execute() }.body()!!.id!!
        val message = host.poll(takeoverId)

        val data = runBlocking { signer.handleTakeoverMessage(message, repo.preference) }
        assertEquals(setOf(keyId), data.playerShares.keys)
        // There is one share for the single registered key, 64 characters long.
        assertEquals(64, data.playerShares.getValue(keyId).single().length)
        val txId = host.backend.createTransaction(host.deviceId, keyId, listOf("00".repeat(32)))
        // The takeover chain code must equal the one the backend puts into a transaction's
        // metadata for the same key.
        assertEquals(host.poll(txId).mpcTransaction!!.transactionMetaData.chainCode, data.chainCode)

        fun sharesFrom(from: String, chainCode: String) = host.cosigner.signed(
            MPCMessageData(playerShares = MPCPlayerShares(mapOf(from to encryptShare(repo.publicKey(), byteArrayOf(1, 2)))), chaincode = MPCChainCode(chainCode)),
            from
        )
        // Two signed share sets carrying chain codes c1 and c2 disagree, which gives 1042.
        val differing = MPCMessage("m", MPCMessagePayload(null, takeoverId), listOf(sharesFrom("a", "c1"), sharesFrom("b", "c2")).associateBy { it.sender!! })
        assertEquals(1042, code { signer.handleTakeoverMessage(differing, repo.preference) })

        // A second repo holds a different key pair, so decrypting the real message with it throws
        // FailedToDecryptData rather than an MPC code.
        val otherRepo = ServiceLocator.getInstance().getTakeoverRepo(host.context, host.deviceId)
        val failure = runCatching { runBlocking { signer.handleTakeoverMessage(message, otherRepo.preference) } }.exceptionOrNull()
        assertTrue("$failure", failure is FailedToDecryptData)
    }

    @Test
    fun stoppingAFlowCancelsItAndRemovingTheDeviceDestroysItsSigner() {
        val keyId = host.register(Algorithm.ECDSA_SECP256K1)
        val manager = IncomingMessagesManager.getInstance(host.deviceId)

        // signing: after stopMPCFlow (cancelSigning) the next round fails
        val txId = host.backend.createTransaction(host.deviceId, keyId, listOf("11".repeat(32)))
        // The first round of the transaction is handled; the next polled round is kept until after
        // cancellation.
        assertTrue(host.handle(host.poll(txId), txId))
        val mtaRound = host.poll(txId)
        // After stopMPCFlow, handling the saved round reports false through the callback.
        manager.stopMPCFlow(txId, InvalidPhysicalDeviceId)
        assertFalse(host.handle(mtaRound, txId))

        // key setup: stopMPCFlow (cancelKeyCreation) reports the key STOPPED and its next round fails
        val setup = runBlocking { host.api.requestMpcSetup(MPCSetupRequestBody(listOf("MPC_EDDSA_ED25519"))).execute() }.body()!!
        // The setup response's status holds a single new key id.
        val newKeyId = setup.status!!.values.single()
        assertTrue(host.handle(host.poll(setup.id!!), setup.id!!))
        val commitments = host.poll(setup.id!!)
        manager.stopMPCFlow(setup.id!!, IncompleteDeviceSetup)
        // The last KeyStatusEvent the host recorded must be STOPPED for that new key.
        assertEquals(newKeyId to KeyStatus.STOPPED, host.events.last().let { it.keyDescriptor!!.keyId to it.status })
        assertFalse(host.handle(commitments, setup.id!!))

        // destroy: removing the device drops the signer's keys, so it can no longer sign
        val nextTx = host.poll(host.backend.createTransaction(host.deviceId, keyId, listOf("22".repeat(32))))
        // Before removal the signer lists only the registered key to back up.
        assertEquals(listOf(keyId), manager.signer.keysToBackUp.map { it.keyId })
        MultiDeviceManager.instance.removeDeviceId(host.context, host.deviceId)
        assertTrue(manager.signer.isDestroyed() && manager.signer.keysToBackUp.isEmpty())
        // Starting to sign the message polled before removal gives 1051.
        assertEquals(1051, code { manager.signer.startSigning(nextTx) })
    }
}
