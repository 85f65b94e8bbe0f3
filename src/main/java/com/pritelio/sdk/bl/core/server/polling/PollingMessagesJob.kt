/*
 * Runs message polling, and stops MPC flows, inside the calling scope's coroutine context.
 * pollMessagesJob gets the poller's message flow, logs the start, and feeds each emission to a
 * PollingMessageCollector set up with the ack and single-message flags.
 */
package com.pritelio.sdk.bl.core.server.polling

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.MPCMessageError
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.withContext

// Collects polled messages in the caller's context until the job is cancelled
internal suspend fun CoroutineScope.pollMessagesJob(poller: CoroutinePoller, deviceId: String, id: String, context: Context, repository: DataRepository, sendAck: Boolean, pollOnlySingleMessage: Boolean) =
    withContext(coroutineContext) {
        val flow = poller.pollMessages()
        Logger.i("$deviceId - startPollingMessages for $id")
        // cancellable() checks for cancellation on each emission, so collection ends promptly once
        // the job is cancelled; until then this call suspends.
        flow.cancellable().collect(PollingMessageCollector(this, context, deviceId, repository, id, sendAck, pollOnlySingleMessage))
    }

internal suspend fun CoroutineScope.stopMpcFlow(deviceId: String, id: String, error: MPCMessageError) =
    withContext(coroutineContext) {
        // Hands the stop, with its error, to the device's incoming-message manager.
        IncomingMessagesManager.getInstance(deviceId).stopMPCFlow(id, error)
    }
