/*
 * Receives each add-device setup message from the polled Flow and hands it, with the device id,
 * request id and callback, to PollingMessagesManager.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

class DeviceMessageCollector(
    private val scope: CoroutineScope,
    private val deviceId: String,
    private val requestId: String,
    private val callback: (AddDeviceSetupMessage) -> Unit
) : FlowCollector<AddDeviceSetupMessage> {

    override suspend fun emit(value: AddDeviceSetupMessage) = handleMessage(value)

    suspend fun handleMessage(message: AddDeviceSetupMessage) {
        // A cancelled scope throws CancellationException here, so no message is handled after the
        // scope is cancelled.
        scope.coroutineContext.ensureActive()
        PollingMessagesManager.handleAddDeviceMessage(message, deviceId, requestId, callback)
    }
}
