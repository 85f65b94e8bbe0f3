/*
 * Fetches all keys as a suspending call. It builds an empty GetAllKeysRequest and binds a
 * ServiceResultCallback to the coroutine continuation. It then either lets a test interceptor
 * answer or serializes the request and queues it through OutgoingMessagesManager. Both paths pass
 * the body to a handler object that parses it and reports through resultHandler.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.GetAllKeysRequest
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

internal class GetAllKeysServiceCall(
    private val provider: HeaderProvider,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<ArrayList<GetAllKeysResponse>> {

    override suspend fun execute(): Response<ArrayList<GetAllKeysResponse>> = suspendCancellableCoroutine { continuation ->
        val deviceId = provider.deviceId()
        val request: Request = GetAllKeysRequest(HashMap())
        val resultHandler = ServiceResultCallback(service, continuation, interceptor, request.method)
        if (request.method != "upload_logs") {
            Logger.d { HandleOutgoingMessageRequestLog(deviceId, request) }
        }

        val callback = GetAllKeysInterceptedResponseHandler(resultHandler, deviceId)
        // Interceptors run in order; non-test ones only observe and the loop moves on, while the
        // first test interceptor ends the call with its own response body.
        for (clientInterceptor in client.interceptors()) {
            val responseBody = clientInterceptor.intercept(deviceId, request, ResponseBodyCallback(resultHandler))
            if (!clientInterceptor.isTestInterceptor) {
                continue
            }
            // A test interceptor supplies the response itself, so nothing is sent.
            Logger.v { InterceptedResponseLog(request, responseBody) }
            callback.invoke(responseBody, null)
            return@suspendCancellableCoroutine
        }
        val messagePayload = request.toJson(Api.gson)
        // If serialization yields null, nothing is sent and resultHandler receives a null response
        // directly.
        messagePayload?.let {
            if (!it.contains("upload_logs")) {
                Logger.d { HandleOutgoingMessageRequestLog(deviceId, messagePayload) }
            }

            val sendCallback = GetAllKeysOutgoingResponseHandler(resultHandler, deviceId)
            OutgoingMessagesManager.execute(deviceId, messagePayload, sendCallback)
        } ?: resultHandler(null)
    }
}
