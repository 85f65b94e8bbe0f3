/*
 * Sends an end-user takeover request and suspends until its result arrives. execute wraps the
 * single body in a TakeoverRequest and turns the continuation into a ServiceResultCallback. It
 * then takes one of two routes. A test interceptor answers in place, and its reply goes through
 * TakeoverInterceptedResponseHandler. Otherwise the request is serialized and handed to
 * OutgoingMessagesManager with a TakeoverOutgoingResponseHandler. Both handlers get the same
 * callback and device id.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.TakeoverRequest
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.server.models.TakeoverResponse
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

internal class EndUserTakeoverServiceCall (
    private val provider: HeaderProvider,
    private val body: TakeoverRequestBody,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor) : ServiceCall<TakeoverResponse> {

    /**
     * The coroutine resumes only through the callback from ServiceResultCallback, so every path
     * below must end by invoking that callback or handing it on.
     */
    override suspend fun execute(): Response<TakeoverResponse> =
        suspendCancellableCoroutine { cont ->
            val deviceId = provider.deviceId()

            val headers = HashMap<String, Any>()
            // The request starts with an empty header map and a one-element list holding the given
            // body.
            val request = TakeoverRequest(headers, arrayListOf(body))

            val callback: (Api.Result<TakeoverResponse>?) -> Unit = ServiceResultCallback(service, cont, interceptor, request.method)

            if (request.method != "upload_logs") {
                Logger.d { HandleOutgoingMessageRequestLog(deviceId, request) }
            }

            // Only the interceptor route uses this handler; the manager route gets its own.
            val handleOutgoingMessage: (String?, String?) -> Unit = TakeoverInterceptedResponseHandler(callback, deviceId)

            // A test interceptor answers the request itself, so nothing is sent
            client.interceptors().forEach {
                // Interceptors run in list order, and values returned by non-test ones are
                // dropped.
                val responseBody = it.intercept(deviceId, request, ResponseBodyCallback(callback))
                if (it.isTestInterceptor) {
                    Logger.v { InterceptedResponseLog(request, responseBody) }
                    handleOutgoingMessage(responseBody, null)
                    return@suspendCancellableCoroutine
                }
            }

            val payload = request.toJson(Api.gson)
            if (payload != null) {
                if (!payload.contains("upload_logs")) {
                    Logger.d { HandleOutgoingMessageRequestLog(deviceId, payload) }
                }

                OutgoingMessagesManager.execute(deviceId, payload, TakeoverOutgoingResponseHandler(callback, deviceId))
            } else {
                // Serialization gave no JSON, so nothing is sent and the callback gets null
                // directly.
                callback(null)
            }
        }
}
