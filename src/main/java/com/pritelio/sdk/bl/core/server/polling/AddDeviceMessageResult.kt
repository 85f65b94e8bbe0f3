/*
 * Resumes a waiting continuation with whether an add-device setup message arrived, handing any
 * message to the callback before resuming with true.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.logger.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal suspend fun handleAddDeviceMessageResult(
    cont: CancellableContinuation<Boolean>,
    message: AddDeviceSetupMessage?,
    callback: (message: AddDeviceSetupMessage) -> Unit,
    deviceId: String,
    requestId: String
) {
    // The active check keeps a cancelled or already-resumed continuation from being resumed a
    // second time.
    if (cont.isActive) {
        message?.let {
            callback(it)
            Logger.i("$deviceId - Handled AddDeviceMessage ${it.id} for $requestId")
            cont.resume(true)
        } ?: run {
            Logger.i("$deviceId - No message for $requestId")
            cont.resume(false)
        }
    }
}
