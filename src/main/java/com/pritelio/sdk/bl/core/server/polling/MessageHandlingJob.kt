/*
 * Switches to the IO dispatcher and runs one MessageHandlingStep with the same arguments. run
 * returns when the step's run returns. The outcome reaches the caller through the continuation,
 * which the step or its completion handler resumes.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MessageHandlingJob(
    private val cont: CancellableContinuation<Boolean>,
    private val mpcMessage: MPCMessage?,
    private val pollOnlySingleMessage: Boolean,
    private val deviceId: String,
    private val id: String,
    private val sendAck: Boolean,
    private val repository: DataRepository
) {
    suspend fun run() = withContext(Dispatchers.IO) {
        MessageHandlingStep(
            cont = cont,
            mpcMessage = mpcMessage,
            pollOnlySingleMessage = pollOnlySingleMessage,
            deviceId = deviceId,
            id = id,
            sendAck = sendAck,
            repository = repository
        ).run()
    }
}
