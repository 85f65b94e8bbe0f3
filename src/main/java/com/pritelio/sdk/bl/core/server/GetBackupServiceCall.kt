/*
 * Fetches the backup as a suspending call, taking the same route as GetAllKeysServiceCall. It
 * builds an empty GetBackupRequest and binds a ServiceResultCallback to the continuation. It then
 * answers from a test interceptor or sends the serialized request through OutgoingMessagesManager.
 * The response handler is an inline lambda, so the parsing and logging live here.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.GetBackupRequest
import com.pritelio.sdk.bl.core.server.models.GetBackupResponse
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class GetBackupServiceCall(
    private val provider: HeaderProvider,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<GetBackupResponse> {

    override suspend fun execute(): Response<GetBackupResponse> = suspendCancellableCoroutine { continuation ->
        val deviceId = provider.deviceId()
        val request: Request = GetBackupRequest(HashMap())
        val resultHandler = ServiceResultCallback(service, continuation, interceptor, request.method)
        if (request.method != "upload_logs") {
            Logger.d { HandleOutgoingMessageRequestLog(deviceId, request) }
        }

        // Takes a body and an optional transport error, logs the error, parses the body as an
        // Api.Result of GetBackupResponse and forwards it to resultHandler.
        val callback = { responseBody: String?, errorMessage: String? ->
            if (errorMessage != null) {
                Logger.e("$deviceId - Failed to send message, error:$errorMessage")
            }
            Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
            val response: Api.Result<GetBackupResponse>? = try {
                // Gson returns null for a null body, and malformed JSON throws and is logged, so
                // either way response becomes null and resultHandler is still called.
                Api.gson.fromJson(responseBody, object : TypeToken<Api.Result<GetBackupResponse>>() {}.type)
            } catch (e: Throwable) {
                Logger.e(e, "Failed to parse message payload")
                null
            }
            response?.result?.let {
                if (it is MPCMessage) Api.logInvalidMPCMessageIfNeeded(deviceId, it, responseBody)
                else if (it is BroadcastMPCMessageResponse) Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, it, responseBody)
            }
            response?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
            resultHandler(response)
        }
        // Each non-test interceptor receives the request and a ResponseBodyCallback, but its
        // return value is ignored; only the first test interceptor's body is used.
        for (clientInterceptor in client.interceptors()) {
            val responseBody = clientInterceptor.intercept(deviceId, request, ResponseBodyCallback(resultHandler))
            if (!clientInterceptor.isTestInterceptor) {
                continue
            }
            // A test interceptor supplies the response itself, so nothing is sent.
            Logger.v { InterceptedResponseLog(request, responseBody) }
            callback(responseBody, null)
            return@suspendCancellableCoroutine
        }
        val messagePayload = request.toJson(Api.gson)
        messagePayload?.let {
            if (!it.contains("upload_logs")) {
                Logger.d { HandleOutgoingMessageRequestLog(deviceId, messagePayload) }
            }
            // The same lambda serves as the send callback, so sent and intercepted responses are
            // parsed and logged identically.
            OutgoingMessagesManager.execute(deviceId, messagePayload, callback)
        } ?: resultHandler(null)
    }
}
