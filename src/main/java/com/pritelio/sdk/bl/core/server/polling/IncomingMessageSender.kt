/*
 * Runs an IncomingMessageDispatch for the message inside the given scope's coroutine context, so
 * the dispatch uses that scope's dispatcher and job rather than the caller's.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class IncomingMessageSender(
    private val deviceId: String,
    private val mpcMessage: MPCMessage,
    private val id: String,
    private val callback: (Boolean) -> Unit
) {
    suspend fun run(scope: CoroutineScope) = withContext(scope.coroutineContext) {
        IncomingMessageDispatch(deviceId, mpcMessage, id, callback).run()
    }
}
