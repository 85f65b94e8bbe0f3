/*
 * Sends a stop request for MPC key setup and suspends until `ApiService.sendRequest` resumes the
 * continuation with a `SuccessResponse` result.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class StopMpcKeySetupCall(
    private val provider: HeaderProvider,
    private val body: StopMpcKeySetupBody,
    private val sender: ApiService
) : ServiceCall<SuccessResponse> {

    override suspend fun execute(): Response<SuccessResponse> = suspendCancellableCoroutine { continuation ->
        val deviceId: String = provider.deviceId()
        // The body is wrapped as the only list element with an empty parameter map; no interceptor
        // loop or logging happens in this class.
        val request = StopMpcKeySetupRequest(hashMapOf<String, Any?>(), arrayListOf(body))
        sender.sendRequest(request, deviceId, continuation)
    }

}
