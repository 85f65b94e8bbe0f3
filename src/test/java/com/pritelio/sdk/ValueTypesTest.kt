/*
 * Pins down equality for two public value types. A transaction signature compares its status as
 * well, while a key takeover ignores its status but not its algorithm.
 */
package com.pritelio.sdk

import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyTakeover
import com.pritelio.sdk.keys.KeyTakeoverStatus
import com.pritelio.sdk.transactions.TransactionSignature
import com.pritelio.sdk.transactions.TransactionSignatureStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ValueTypesTest {

    @Test
    fun transactionSignatureEqualityIncludesStatus() {
        assertEquals(
            TransactionSignature("tx", TransactionSignatureStatus.PENDING),
            TransactionSignature("tx", TransactionSignatureStatus.PENDING),
        )
        assertNotEquals(
            TransactionSignature("tx", TransactionSignatureStatus.PENDING),
            TransactionSignature("tx", TransactionSignatureStatus.COMPLETED),
        )
    }

    @Test
    fun keyTakeoverEqualityIgnoresStatus() {
        val initiated = KeyTakeover("key", Algorithm.ECDSA_SECP256K1, KeyTakeoverStatus.INITIATED)
        val done = KeyTakeover("key", Algorithm.ECDSA_SECP256K1, KeyTakeoverStatus.SUCCESS)
        // INITIATED and SUCCESS differ only in status, yet they compare equal and hash alike, so a
        // takeover can be found in a set or map whatever its status.
        assertEquals(initiated, done)
        assertEquals(initiated.hashCode(), done.hashCode())
        assertNotEquals(initiated, KeyTakeover("key", Algorithm.EDDSA_ED25519, KeyTakeoverStatus.INITIATED))
    }
}
