package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

internal data class OnAddDeviceSetupMessage(
    private val deviceId : String,
    private val requestMpcAddDeviceStep: RequestMpcAddDeviceStep,
    private val storageManager: StorageManager,
    private val requestId: String,
    private val auth: AuthStepCompletion
) : Function1<AddDeviceSetupMessage, Unit> {

    override fun invoke(message: AddDeviceSetupMessage) {
        onAddDeviceSetupMessage(message)
    }

    /**
     * Logs the whole polled message. It is then passed to requestMpcAddDeviceStep together with this
     * request id, storageManager and the step completion.
     */
    private fun onAddDeviceSetupMessage(message: AddDeviceSetupMessage) {
        Logger.i("$deviceId - got message from pollAddDeviceMessage: $message")
        requestMpcAddDeviceStep.handleAddDeviceMessage(
            message,
            storageManager,
            requestId,
            auth
        )
    }
}
