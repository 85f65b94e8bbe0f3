/*
 * Gives a device one persistent EC signing key. Construction either loads the pair from the
 * device's StorageManager or generates one and stores it, and sign() signs with its private key.
 * Any two providers built for the same device id end up with the same pair, because the
 * load-or-create step holds the shared StorageManager's lock.
 */
package com.pritelio.sdk.bl.core.storage.signature

import android.content.Context
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.core.storage.StorageManager
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Signs with the device's player key: an EC P-256 key pair made on first use and kept in
 * [StorageManager.playerKey] as "<hex PKCS#8 private key>:<hex X.509 public key>".
 */
class KeyedSignatureProvider(context: Context, deviceId: String) {
    private val keyPair: KeyPair = loadOrCreate(StorageManager[context, deviceId])

    val publicKey: PublicKey
        get() = keyPair.public

    /** SHA256withECDSA signature (DER) of [data]. */
    fun sign(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(keyPair.private)
        update(data)
        sign()
    }

    /**
     * StorageManager[...] yields one instance per device id, so this lock makes a concurrent
     * construction wait and then read the stored pair instead of generating a second one.
     */
    private fun loadOrCreate(storageManager: StorageManager): KeyPair = synchronized(storageManager) {
        val stored = storageManager.playerKey.value()
        val keyFactory = KeyFactory.getInstance("EC")
        if (stored.isNotEmpty()) {
            // Hex text holds no colon, so the split gives exactly the private part and then the
            // public part.
            val (privateKey, publicKey) = stored.split(":")
            KeyPair(
                FullKeyDataConverter().toKey(publicKey),
                keyFactory.generatePrivate(PKCS8EncodedKeySpec(fromHexString(privateKey)))
            )
        } else {
            val created = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            // The pair is stored before it is returned, so the next provider for this device loads
            // it instead of generating another.
            storageManager.playerKey.set("${created.private.encoded.toHexString()}:${created.public.encoded.toHexString()}")
            created
        }
    }
}
