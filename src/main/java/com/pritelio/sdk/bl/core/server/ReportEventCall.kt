/*
 * Sends an event report to the server as a suspending call that resolves to a success response.
 * Unlike the polling calls, it skips interceptors and logging and passes the request straight to
 * ApiService.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ReportEventBody
import com.pritelio.sdk.bl.core.server.models.ReportEventRequest
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ReportEventCall(
    private val provider: HeaderProvider,
    private val body: ReportEventBody,
    private val service: ApiService,
) : ServiceCall<SuccessResponse> {

    override suspend fun execute(): Response<SuccessResponse> =
        suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()
            val request = ReportEventRequest(
                hashMapOf(),
                arrayListOf(body)
            )
            // The continuation is passed on, so the result is whatever ApiService.sendRequest
            // resumes it with.
            service.sendRequest(request, deviceId, continuation)
        }
}
