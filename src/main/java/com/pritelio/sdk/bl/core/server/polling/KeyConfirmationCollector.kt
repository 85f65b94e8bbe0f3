/*
 * Collects polled key lists. Once a response has exactly as many entries as requested key ids, it
 * stops the key-confirmation poll and passes that list to the callback.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

class KeyConfirmationCollector(
    private val scope: CoroutineScope,
    private val keyIds: List<String>,
    private val deviceId: String,
    private val callback: (List<GetAllKeysResponse>) -> Unit
) : FlowCollector<List<GetAllKeysResponse>?> {

    override suspend fun emit(value: List<GetAllKeysResponse>?) = handleKeys(value)

    suspend fun handleKeys(keys: List<GetAllKeysResponse>?) {
        // A cancelled scope throws CancellationException here, so even a complete list is not
        // delivered after cancellation.
        scope.coroutineContext.ensureActive()

        // Ignore responses until one entry per requested key is returned
        if(keys == null || keyIds.size != keys.size) {
            // For example, 2 entries for 3 key ids are dropped and polling goes on.
            return
        }

        PollingMessagesManager.stopPollingKeyConfirmation(deviceId, keyIds)
        callback(keys)
    }
}
