package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse

/**
 * Stops polling key confirmation for the given keys and notifies the callback with null.
 */
internal class KeyConfirmationTimeoutAction(
    private val deviceId: String,
    private val keyIds: List<String>,
    private val callback: (List<GetAllKeysResponse>?) -> Unit
) : () -> Unit {
    fun stopAndNotify() {
        // Polling for these keys stops before the callback receives null in place of a key list.
        PollingMessagesManager.stopPollingKeyConfirmation(deviceId, keyIds)
        callback(null)
    }

    override fun invoke() = stopAndNotify()
}
