package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Turns the repeated [DataRepository] calls into flows: a pause, then one call, until the
 * collector is cancelled or [close] is called. Each call runs on [pollDispatcher].
 */
class CoroutinePoller(
    private val repository: DataRepository,
    private val pollDispatcher: CoroutineDispatcher
) {
    /**
     * The dispatcher with this poller's own Job: active until [close], which is what
     * PollingMessagesManager.isPolling reads.
     */
    val dispatcher: CoroutineContext = pollDispatcher + Job()

    fun pollMessages(): Flow<Response<MPCMessage>> = poll { repository.pollMPCMessage() }

    /**
     * Only replies that carry a message are emitted.
     */
    fun pollAddDeviceMessages(): Flow<AddDeviceSetupMessage> =
        poll { repository.pollAddDeviceMessage() }.mapNotNull { it.body() }

    /**
     * Emits the keys of each reply with their confirmed flags, or null for a reply without a body.
     */
    fun pollKeyConfirmation(keyIds: List<String>): Flow<List<GetAllKeysResponse>?> =
        poll { repository.pollKeyConfirmation(keyIds) }.map { it.body() }

    fun close() = dispatcher.cancel()

    private fun <T> poll(call: suspend () -> T): Flow<T> = flow {
        while (dispatcher.isActive) {
            // The pause comes first, so the caller has stored this poller's job before the
            // first reply can ask to stop it.
            delay(POLLING_INTERVAL_MS)
            emit(withContext(pollDispatcher) { call() })
        }
    }

    private companion object {
        const val POLLING_INTERVAL_MS = 1000L
    }
}
