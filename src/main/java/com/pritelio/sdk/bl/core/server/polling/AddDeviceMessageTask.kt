/*
 * Moves the handling of one add-device setup result onto the IO dispatcher. It passes the
 * continuation, the message (which may be null), the callback and both ids unchanged to
 * handleAddDeviceMessageResult, and run returns that call's value.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddDeviceMessageTask(
    private val cont: CancellableContinuation<Boolean>,
    private val message: AddDeviceSetupMessage?,
    private val callback: (AddDeviceSetupMessage) -> Unit,
    private val deviceId: String,
    private val requestId: String
) {

    suspend fun run() = withContext(Dispatchers.IO) {
        handleAddDeviceMessageResult(
            cont = cont,
            message = message,
            callback = callback,
            deviceId = deviceId,
            requestId = requestId
        )
    }
}
