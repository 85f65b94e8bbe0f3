/*
 * Sends an enroll-player request that wraps one PlayerBody, and suspends the calling coroutine
 * until a ServiceResultCallback built around its continuation is reached. Every client interceptor
 * sees the request first. The first one flagged as a test interceptor supplies the response, which
 * goes through EnrollPlayerMessageCallback and skips the network. Otherwise the request is
 * serialized with Api.gson and handed to OutgoingMessagesManager, and EnrollPlayerMessageHandler
 * parses the reply before passing it on.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.EnrollPlayerRequest
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

internal class EnrollPlayerCall(
    private val provider: HeaderProvider,
    private val body: PlayerBody,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor,
) : ServiceCall<EnrollPlayerResponse> {
    override suspend fun execute(): Response<EnrollPlayerResponse> {
        return suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()
            val request = EnrollPlayerRequest(headers = hashMapOf(), params = arrayListOf(body))
            // The continuation is passed only to this callback, so each path below must reach it,
            // directly or through a handler, or the coroutine stays suspended.
            val sendMessageCallback = ServiceResultCallback(service, continuation, interceptor, request.method)

            if (request.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageRequestLog(deviceId, request))
            }
            // iterate over all the interceptors and check if there is any that should intercept the request for test purpose.
            client.interceptors().forEach { messageInterceptor ->
                // in case of intercepting the request, don't continue to the real sending
                val interceptedBody = messageInterceptor.intercept(deviceId, request, ResponseBodyCallback(sendMessageCallback))
                // intercept is still called on non-test interceptors, but their result is ignored,
                // and the loop stops at the first test interceptor.
                if (messageInterceptor.isTestInterceptor) {
                    Logger.v(InterceptedResponseLog(request, interceptedBody))
                    val messageHandler = EnrollPlayerMessageCallback(sendMessageCallback, deviceId)
                    messageHandler(interceptedBody, null)
                    // This leaves the coroutine lambda only, so the real send is skipped and the
                    // coroutine waits for the callback chain.
                    return@suspendCancellableCoroutine
                }
            }
            // If serialization yields null, the callback is called with null instead of sending
            // anything.
            request.toJson(Api.gson)?.let { json ->
                if (!json.contains("upload_logs")) {
                    Logger.d(HandleOutgoingMessageRequestLog(deviceId, json))
                }
                OutgoingMessagesManager.execute(deviceId, json, EnrollPlayerMessageHandler(sendMessageCallback, deviceId))
            } ?: sendMessageCallback(null)
        }
    }
}
