package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.cancellable

/**
 * Single responsibility: build the Add-Device polling Flow, log its start, and
 * drive it through a [DeviceMessageCollector].
 *
 * Called from AddDevicePollingJob.start. Suspends until the Flow completes
 * or the scope is cancelled.
 */
internal class AddDeviceCollectionJob(
    private val poller: CoroutinePoller,
    private val deviceId: String,
    private val requestId: String,
    private val callback: (AddDeviceSetupMessage) -> Unit
) {
    /**
     * Returns only when the flow completes or throws.
     */
    suspend fun start(scope: CoroutineScope) {
        val addDeviceFlow = poller.pollAddDeviceMessages()
        Logger.i("$deviceId - startPollingAddDeviceMessages for requestId: $requestId")
        // cancellable() checks for cancellation at every emission. A cancelled scope then stops
        // collection between messages, even if the flow itself never suspends.
        addDeviceFlow
            .cancellable()
            .collect(DeviceMessageCollector(scope, deviceId, requestId, callback))
    }
}
