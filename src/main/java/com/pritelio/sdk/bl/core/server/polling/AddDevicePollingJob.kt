/*
 * Switches to the given scope's context and runs AddDeviceCollectionJob there, suspending until
 * the add-device poll completes or is cancelled.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Runs the add-device message collection on the supplied scope's context.
 */
internal class AddDevicePollingJob(
    private val poller: CoroutinePoller,
    private val deviceId: String,
    private val requestId: String,
    private val callback: (AddDeviceSetupMessage) -> Unit
) {
    /**
     * The scope's Job enters the context, so cancelling that scope also cancels this collection.
     */
    suspend fun start(scope: CoroutineScope) = withContext(scope.coroutineContext) {
        AddDeviceCollectionJob(poller, deviceId, requestId, callback).start(this)
    }
}
