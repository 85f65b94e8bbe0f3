/*
 * Uploads one backup key body to the backend as a suspending call. The body is wrapped in a
 * BackupKeysRequest with an empty map and a one-element list, and is tagged with the provider's
 * device id.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.BackupKeysRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class BackupKeysServiceCall(
    private val provider: HeaderProvider,
    private val body: BackupKeyBody,
    private val service: ApiService
) : ServiceCall<SuccessResponse> {
    /**
     * The caller stays suspended until the continuation given to sendRequest is resumed, and
     * cancelling the caller cancels the wait.
     */
    override suspend fun execute(): Response<SuccessResponse> = suspendCancellableCoroutine { continuation ->
        service.sendRequest(
            BackupKeysRequest(
                hashMapOf(),
                arrayListOf(body)
            ),
            provider.deviceId(),
            continuation
        )
    }
}
