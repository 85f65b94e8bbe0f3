/*
 * Runs KeyConfirmationCollectionJob in the given scope's context, suspending until its
 * key-confirmation collection completes or is cancelled.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Runs the key-confirmation collection on the supplied scope's context.
 */
internal class KeyConfirmationPollingJob(
    private val poller: CoroutinePoller,
    private val keyIds: List<String>,
    private val deviceId: String,
    private val callback: (List<GetAllKeysResponse>) -> Unit
) {
    /**
     * The scope's Job enters the context, so cancelling that scope also cancels this collection.
     */
    suspend fun start(scope: CoroutineScope) = withContext(scope.coroutineContext) {
        KeyConfirmationCollectionJob(poller, keyIds, deviceId, callback).start(this)
    }
}
