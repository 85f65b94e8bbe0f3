/*
 * Acts as the completion callback for one incoming MPC message. It logs the outcome, asks
 * PollingMessagesManager to acknowledge messages if sendAck is set, then resumes the waiting
 * coroutine with the success flag.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class MessageCompletionHandler(
    private val deviceId: String,
    private val mpcMessage: MPCMessage,
    private val id: String,
    private val sendAck: Boolean,
    private val repository: DataRepository,
    private val cont: CancellableContinuation<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        onIncomingMessageHandled(success)
    }

    private fun onIncomingMessageHandled(success: Boolean) {
        Logger.i("$deviceId - handleIncomingMessage completed for message ${mpcMessage.id} success:$success for id: $id")
        if (sendAck) {
            PollingMessagesManager.sendMessageAck(repository)
        }
        // Skips the resume if the continuation was cancelled or already resumed, because resuming
        // it a second time would throw.
        if (cont.isActive) {
            cont.resume(success)
        }
    }
}
