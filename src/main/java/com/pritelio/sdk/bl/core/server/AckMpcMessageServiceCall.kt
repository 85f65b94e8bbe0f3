/*
 * Sends one acknowledgement of an MPC message to the backend as a suspending call. The body is
 * wrapped in an AckMPCMessageRequest with an empty map and a one-element list, and is tagged with
 * the provider's device id.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.AckMPCMessageRequest
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AckMpcMessageServiceCall(
    private val provider: HeaderProvider,
    private val body: MPCMessageRequestBody,
    private val service: ApiService
) : ServiceCall<SuccessResponse> {
    /**
     * The caller stays suspended until the continuation passed to sendRequest is resumed, and
     * cancelling the caller also cancels that wait.
     */
    override suspend fun execute(): Response<SuccessResponse> = suspendCancellableCoroutine { continuation ->
        service.sendRequest(
            AckMPCMessageRequest(
                hashMapOf(),
                arrayListOf(body)
            ),
            provider.deviceId(),
            continuation
        )
    }
}
