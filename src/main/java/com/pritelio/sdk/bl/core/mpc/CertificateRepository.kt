package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap

/** The certified public keys that MPC messages are checked against. */
interface CertificateRepository {
    /** The public key in the certificate served for player [playerId], once verified as issued by a stored service certificate; null when none can be had. */
    suspend fun playerPublicKey(playerId: String): PublicKey?

    /** The public key of the cloud cosigner's verified certificate, null when none can be had. */
    suspend fun cosignerPublicKey(): PublicKey?
}

/**
 * Fetches the certificates from the backend on first use, verifies them with the certificate
 * verifier and keeps the verified keys.
 */
class CertificateRepo(context: Context, private val deviceId: String) : CertificateRepository {
    private val storageManager = StorageManager[context, deviceId]
    private val playerKeys = ConcurrentHashMap<String, PublicKey>()
    @Volatile
    private var cosignerKey: PublicKey? = null

    override suspend fun playerPublicKey(playerId: String): PublicKey? =
        playerKeys[playerId] ?: run {
            val response = Api.with(storageManager).getPlayerCertificate(playerId).execute()
            verified("player $playerId", response.body(), response.error)?.also { playerKeys[playerId] = it }
        }

    override suspend fun cosignerPublicKey(): PublicKey? =
        cosignerKey ?: run {
            val response = Api.with(storageManager).getCloudCosignerCertificate().execute()
            verified("cloud cosigner", response.body()?.certificate, response.error)?.also { cosignerKey = it }
        }

    private fun verified(owner: String, certificate: String?, error: Any?): PublicKey? {
        if (certificate == null) {
            Logger.e("$deviceId - no certificate of $owner, error: $error")
            return null
        }
        return ServiceLocator.getInstance().getCertificateVerifier().verify(certificate).also {
            if (it == null) Logger.e("$deviceId - certificate of $owner does not verify")
        }
    }
}
