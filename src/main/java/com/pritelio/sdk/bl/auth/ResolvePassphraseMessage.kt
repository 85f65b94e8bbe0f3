/*
 * Builds on demand a log message naming the device and the passphraseId being resolved.
 */
package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.core.storage.StorageManager

data class ResolvePassphraseMessage(
    private val storageManager: StorageManager,
    private val passphraseId: String
) : Function0<String> {
    override fun invoke(): String {
        return "${storageManager.deviceId} - try to resolve the passphrase using passphraseId: $passphraseId"
    }
}
