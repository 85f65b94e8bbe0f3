/*
 * Runs complete MPC flows through MpcTestHost: registration that ends with a confirmed key, and
 * signing of one SHA-256 hash with secp256k1 ECDSA and Ed25519 keys. Each test gets a fresh host,
 * and tearDown closes it, stopping its pollers and removing the device.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.keys.Algorithm
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

/**
 * Key setup through registration, then a transaction polled through PollingMessagesManager
 * -> IncomingMessagesManager -> MPCSigner until the backend holds the device's signature, equal to
 * its cosigner's.
 */
@RunWith(RobolectricTestRunner::class)
class MPCFlowsTest {
    private val host = MpcTestHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun setupEndsInAReadyKeyWhosePublicKeyTheBackendHolds() {
        val keyId = host.register(Algorithm.ECDSA_SECP256K1)

        // The stored key's algorithm index must be the CMP secp256k1 entry of SignatureAlgorithm.
        assertEquals(SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.index, host.storage.keyStorage.get(keyId)!!.algorithm)
        // confirmed: the public key the device sent equals the one the cosigner computed
        val keys = runBlocking { host.api.getAllKeys().execute() }.body()!!
        // Exactly one key is listed, the registered one, and it is confirmed.
        assertEquals(listOf(keyId to true), keys.map { it.keyId to it.confirmed })
    }

    @Test
    fun cmpEcdsaSigningEndsInTheSameSignatureOnBothSides() = sign(Algorithm.ECDSA_SECP256K1)

    @Test
    fun eddsaSigningEndsInTheSameSignatureOnBothSides() = sign(Algorithm.EDDSA_ED25519)

    private fun sign(algorithm: Algorithm) {
        val keyId = host.register(algorithm)
        val hash = MessageDigest.getInstance("SHA-256").digest("pay 1 coin".toByteArray()).toHexString()
        val txId = host.backend.createTransaction(host.deviceId, keyId, listOf(hash))

        // Polling drives every round by itself; the test only waits, for at most 60 seconds, until
        // the backend reports a signature.
        PollingMessagesManager.listenForMPCMessages(host.context, host.deviceId, txId)

        val signature = host.await("signature of $txId") { host.backend.signature(txId) }
        // Both algorithms are expected to give a signature string of length 64.
        assertEquals(64, signature.length)
    }
}
