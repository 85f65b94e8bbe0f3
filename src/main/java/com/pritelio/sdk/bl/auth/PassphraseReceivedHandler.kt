/*
 * Stores a passphrase delivered through invoke and then either finishes or aborts the auth step.
 * The calling thread blocks while the storage work runs on the IO dispatcher.
 */
package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal data class PassphraseReceivedHandler(
    private val storageManager: StorageManager,
    private val auth: AuthStepCompletion
) : Function1<String, Unit> {
    override fun invoke(passphrase: String) {
        handlePassphrase(passphrase)
    }

    private fun handlePassphrase(passphrase: String) {
        // Because of runBlocking, invoke returns only after the passphrase is stored and
        // finishStep or abort has been called.
        runBlocking {
            withContext(Dispatchers.IO) {
                storePassphrase(passphrase)
            }
        }
    }

    private suspend fun storePassphrase(passphrase: String) {

        // A whitespace-only passphrase is not empty, so it passes this check.
        if (passphrase.isEmpty()) {
            Logger.e(
                "${storageManager.deviceId} - unable to get recover keys, passphrase is empty"
            )
            auth.abort()
            return
        }

        Logger.i(
            "${storageManager.deviceId} - received a valid passphrase"
        )

        // The passphrase is set before isDownloadedBackupKey becomes true, and both are set before
        // finishStep.
        storageManager.passphrase.set(passphrase)
        storageManager.isDownloadedBackupKey.set(true)

        Logger.i("${storageManager.deviceId} - downloaded backup keys")

        auth.finishStep()
    }
}
