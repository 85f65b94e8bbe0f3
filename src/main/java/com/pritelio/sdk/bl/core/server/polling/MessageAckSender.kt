package com.pritelio.sdk.bl.core.server.polling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Sends the message ack for the given repository on the supplied scope's context.
 */
internal class MessageAckSender(
    private val repository: DataRepository
) {
    /**
     * The work runs in the scope's context, so cancelling that scope also cancels the ack request.
     */
    suspend fun send(scope: CoroutineScope) = withContext(scope.coroutineContext) {
        MessageAckTask(repository).run()
    }
}
