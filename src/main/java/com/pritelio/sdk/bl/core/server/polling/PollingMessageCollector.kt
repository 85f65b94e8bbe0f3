/*
 * Forwards every polled MPC message response, without filtering, to
 * PollingMessagesManager.pollMpcMessage. The collector's fixed context, device id, repository and
 * id go with each response.
 */
package com.pritelio.sdk.bl.core.server.polling

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

/**
 * context may be null and is passed on unchanged.
 */
class PollingMessageCollector(
    private val scope: CoroutineScope,
    private val context: Context?,
    private val deviceId: String,
    private val repository: DataRepository,
    private val id: String,
    private val sendAck: Boolean,
    private val pollOnlySingleMessage: Boolean
) : FlowCollector<Response<MPCMessage>> {

    override suspend fun emit(value: Response<MPCMessage>) = handleResponse(value)

    suspend fun handleResponse(response: Response<MPCMessage>) {
        // A cancelled scope throws CancellationException here, before the response is forwarded.
        scope.coroutineContext.ensureActive()
        // sendAck and pollOnlySingleMessage stay fixed for this collector and go with every response.
        PollingMessagesManager.pollMpcMessage(context, response, deviceId, repository, id, sendAck, pollOnlySingleMessage)
    }
}
