/*
 * Polls the server for an MPC message and suspends until a ServiceResultCallback resumes the
 * continuation. One inline handler parses both an intercepted test response and the network reply,
 * so both paths reach the callback the same way. Interceptors are consulted first. If none is a
 * test interceptor, the request is serialized and handed to OutgoingMessagesManager together with
 * that handler.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.PollMPCMessageRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PollMPCMessageCall(
    private val provider: HeaderProvider,
    private val body: MPCMessageRequestBody,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor,
) : ServiceCall<MPCMessage> {

    override suspend fun execute(): Response<MPCMessage> =
        suspendCancellableCoroutine { continuation ->
            val deviceId = provider.deviceId()
            val message: Request = PollMPCMessageRequest(hashMapOf(), arrayListOf(body))
            val callback = ServiceResultCallback(
                service = service,
                continuation = continuation,
                timeout = interceptor,
                method = message.method,
            )
            if (message.method != "upload_logs") {
                Logger.d(HandleOutgoingMessageRequestLog(deviceId, message))
            }
            // Handles a raw reply in order: it logs any transport error, parses the body, runs the
            // validity logging on the result, logs a server error field, and finally passes the
            // parsed result, or null when parsing failed, to the callback.
            val handleOutgoingMessage: (String?, String?) -> Unit = { responseBody, errorMessage ->
                if (errorMessage != null) Logger.e("$deviceId - Failed to send message, error:$errorMessage")
                Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
                val mpcMessageResponse = runCatching {
                    // Parsing goes through a TypeToken so Gson keeps the generic MPCMessage type;
                    // a body that fails to parse is logged and becomes null instead of throwing.
                    Api.gson.fromJson<Api.Result<MPCMessage>>(
                        responseBody,
                        object : TypeToken<Api.Result<MPCMessage>>() {}.type
                    )
                }.onFailure { Logger.e(it, "Failed to parse message payload") }.getOrNull()
                if (mpcMessageResponse != null) {
                    // The result is typed Any? so it can be matched against both MPCMessage and
                    // BroadcastMPCMessageResponse; any other result is left unchecked.
                    when (val result: Any? = mpcMessageResponse.result) {
                        is MPCMessage -> {
                            Api.logInvalidMPCMessageIfNeeded(deviceId, result, responseBody)
                        }

                        is BroadcastMPCMessageResponse -> Api.logInvalidBroadcastMPCMessageResponseIfNeeded(
                            deviceId,
                            result,
                            responseBody
                        )

                        else -> {}
                    }
                }
                mpcMessageResponse?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
                callback(mpcMessageResponse)
            }
            // Only a test interceptor ends the call early; other interceptors run, but their
            // returned bodies are ignored.
            for (element in client.interceptors()) {
                val responseBody =
                    element.intercept(deviceId, message, ResponseBodyCallback(callback))
                if (element.isTestInterceptor) {
                    Logger.v(InterceptedResponseLog(message, responseBody))
                    handleOutgoingMessage(responseBody, null)
                    return@suspendCancellableCoroutine
                }
            }
            // A null JSON string resumes the call through callback(null) without sending anything.
            val messageString =
                message.toJson(Api.gson) ?: run {
                    callback(null)
                    return@suspendCancellableCoroutine
                }
            if (!messageString.contains("upload_logs")) {
                Logger.d(HandleOutgoingMessageRequestLog(deviceId, messageString))
            }
            // The network reply is parsed by the same handleOutgoingMessage lambda used for
            // intercepted responses.
            OutgoingMessagesManager.execute(deviceId, messageString, handleOutgoingMessage)
        }
}
