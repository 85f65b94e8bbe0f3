package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage

/**
 * Stops polling add-device messages for the request and notifies the callback with null.
 */
internal class AddDeviceTimeoutAction(
    private val deviceId: String,
    private val requestId: String,
    private val callback: (AddDeviceSetupMessage?) -> Unit
) : () -> Unit {
    fun stopAndNotify() {
        // Polling for this request stops before the caller is handed null.
        PollingMessagesManager.stopPollingAddDeviceMessages(deviceId, requestId)
        callback(null)
    }

    override fun invoke() = stopAndNotify()
}
