/*
 * Decides what happens to one polled MPC message for a waiting continuation. A present message is
 * logged and handed to PollingMessagesManager with a MessageCompletionHandler, which resumes the
 * continuation once handling reports back. A null message resumes the continuation with false at
 * once.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class MessageHandlingStep(
    private val cont: CancellableContinuation<Boolean>,
    private val mpcMessage: MPCMessage?,
    private val pollOnlySingleMessage: Boolean,
    private val deviceId: String,
    private val id: String,
    private val sendAck: Boolean,
    private val repository: DataRepository
) {
    fun run() {
        // Does nothing if the continuation was already cancelled or resumed, so no message is
        // handled for a caller that stopped waiting.
        if (cont.isActive) {
            if (mpcMessage != null) {
                // In single-message mode, polling for this device and id is stopped before
                // handling begins, so no further message is fetched for it.
                if (pollOnlySingleMessage) {
                    PollingMessagesManager.stopPollingMessages(deviceId, id)
                }
                Logger.i("$deviceId - handleIncomingMessage started for message ${mpcMessage.id} for id: $id")
                PollingMessagesManager.handleIncomingMessage(
                    deviceId,
                    mpcMessage,
                    id,
                    MessageCompletionHandler(
                        deviceId, mpcMessage, id, sendAck, repository, cont
                    )
                )
            } else {
                // With no message there is nothing to handle, so the caller is told false instead
                // of waiting forever.
                Logger.i("$deviceId - No mpcMessage for $id")
                if (cont.isActive) {
                    cont.resume(false)
                }
            }
        }
    }
}
