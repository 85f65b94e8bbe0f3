/*
 * Polls the server for key confirmation as a suspending call that resumes with a list of key
 * responses. The body is wrapped in a request, and one ServiceResultCallback holding the
 * continuation is shared by every exit path. Interceptors run first, and a test interceptor
 * answers directly. Otherwise the request is serialized to JSON and sent through
 * OutgoingMessagesManager.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationBody
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PollKeyConfirmationCall(
    private val provider: HeaderProvider,
    private val body: PollKeyConfirmationBody,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor,
) : ServiceCall<List<GetAllKeysResponse>> {

    override suspend fun execute(): Response<List<GetAllKeysResponse>> =
        suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()
            // The request carries an empty header map and a one-element body list holding the
            // given body.
            val message: Request = PollKeyConfirmationRequest(hashMapOf(), arrayListOf(body))
            val callback = ServiceResultCallback(
                service = service,
                continuation = continuation,
                timeout = interceptor,
                method = message.method,
            )
            if (message.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageRequestLog(deviceId, message))
            }
            val handleOutgoingMessage = KeyConfirmationResponseHandler(callback, deviceId)
            // Each interceptor is called in order, but only a test interceptor's response ends the
            // call; the bodies returned by the others are not used.
            for (element in client.interceptors()) {
                val responseBody =
                    element.intercept(deviceId, message, ResponseBodyCallback(callback))
                if (element.isTestInterceptor) {
                    Logger.v(InterceptedResponseLog(message, responseBody))
                    handleOutgoingMessage(responseBody, null)
                    return@suspendCancellableCoroutine
                }
            }
            // When serialization yields null, the callback is invoked with null and nothing is
            // sent.
            val messageString =
                message.toJson(Api.gson) ?: run {
                    callback(null)
                    return@suspendCancellableCoroutine
                }
            if (!messageString.contains("upload_logs")) {
                Logger.d(HandleOutgoingMessageRequestLog(deviceId, messageString))
            }
            // Network replies go to KeyConfirmationSendHandler, while the intercepted reply above
            // was handed to KeyConfirmationResponseHandler.
            val responseHandler = KeyConfirmationSendHandler(callback, deviceId)
            OutgoingMessagesManager.execute(deviceId, messageString, responseHandler)
        }
}
