/*
 * Each run looks up the IncomingMessagesManager instance for the device id and passes it the MPC
 * message, its id and the completion callback.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager

class IncomingMessageDispatch(
    private val deviceId: String,
    private val mpcMessage: MPCMessage,
    private val id: String,
    private val callback: (Boolean) -> Unit
) {
    fun run() {
        IncomingMessagesManager.getInstance(deviceId)
            .handleIncomingMessage(mpcMessage, id, callback)
    }
}
