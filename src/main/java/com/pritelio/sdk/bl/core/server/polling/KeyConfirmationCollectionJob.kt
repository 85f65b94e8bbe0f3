package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.cancellable

/**
 * Single responsibility: build the Flow from the poller, log its start, and drive
 * it through a [KeyConfirmationCollector].
 *
 * Called inside KeyConfirmationPollingJob.start. Suspends until the Flow
 * completes or the scope is cancelled.
 */
internal class KeyConfirmationCollectionJob(
    private val poller: CoroutinePoller,
    private val keyIds: List<String>,
    private val deviceId: String,
    private val callback: (List<GetAllKeysResponse>) -> Unit
) {
    /**
     * Suspends until the flow completes or throws. The key ids are logged as a list, for example
     * [a, b].
     */
    suspend fun start(scope: CoroutineScope) {
        val keyConfirmationFlow = poller.pollKeyConfirmation(keyIds)
        Logger.i("$deviceId - startPollingKeyConfirmation for $keyIds")
        // cancellable() checks for cancellation at each emission, so collection ends once the
        // scope is cancelled.
        keyConfirmationFlow
            .cancellable()
            .collect(KeyConfirmationCollector(scope, keyIds, deviceId, callback))
    }
}
