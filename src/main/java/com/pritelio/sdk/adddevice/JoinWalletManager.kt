package com.pritelio.sdk.adddevice

import com.pritelio.sdk.bl.auth.KeysReadyListener
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger

/**
 * The joining device's side of adding it to an existing wallet.
 */
object JoinWalletManager {
    /**
     * A provisioner accepted the join: the add-device MPC rounds now reach this device as MPC
     * messages polled under the add-device request id, until the keys of the stored algorithms are
     * READY or one fails.
     */
    fun onProvisionerFound(deviceId: String) {
        val storageManager = StorageManager[MultiDeviceManager.appContext, deviceId]
        val requestId = storageManager.addDeviceRequestId.valueOrDefault()
        Logger.i("$deviceId - provisioner found, polling MPC messages of add-device request $requestId")
        EventManager.setKeyStatusListener(deviceId, KeysReadyListener(deviceId, storageManager.algorithms.valueOrDefault(), requestId))
        PollingMessagesManager.listenForMPCMessages(storageManager.context, deviceId, requestId)
    }
}
