/*
 * Sends an MPCAddDeviceRequest built from the given body and suspends until its result arrives.
 * execute wraps the continuation in a ServiceResultCallback. It then defines one local handler
 * that parses a raw response string into an Api.Result and passes that, or null, to the callback.
 * A test interceptor feeds the handler its own reply. Otherwise the JSON payload goes to
 * OutgoingMessagesManager with the same handler, so both routes share parsing, checks and logging.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequest
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class MpcAddDeviceServiceCall (
    private val provider: HeaderProvider,
    private val body: MPCAddDeviceRequestBody,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor) : ServiceCall<MPCAddDeviceRequestResponse> {

    override suspend fun execute(): Response<MPCAddDeviceRequestResponse> =
        suspendCancellableCoroutine { cont ->
            val deviceId = provider.deviceId()

            val headers = HashMap<String, Any>()
            val request = MPCAddDeviceRequest(headers, arrayListOf(body))

            val callback: (Api.Result<MPCAddDeviceRequestResponse>?) -> Unit = ServiceResultCallback(service, cont, interceptor, request.method)

            if (request.method != "upload_logs") {
                Logger.d { HandleOutgoingMessageRequestLog(deviceId, request) }
            }

            // An error message is only logged. Parsing still goes ahead on the body, so a failed
            // send reaches the callback as whatever that body parses to.
            val handleOutgoingMessage: (String?, String?) -> Unit = { responseBody, errorMessage: String? ->
                if (errorMessage != null) {
                    Logger.e("$deviceId - Failed to send message, error:$errorMessage")
                }

                Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }

                val result: Api.Result<MPCAddDeviceRequestResponse>? = try {
                    // Gson returns null for a null body, and any parse exception is caught and
                    // turned into null. A missing or malformed reply therefore reaches the
                    // callback as null instead of throwing out of the handler.
                    Api.gson.fromJson(responseBody, object : TypeToken<Api.Result<MPCAddDeviceRequestResponse>>() {}.type)
                } catch (t: Throwable) {
                    Logger.e(t, "Failed to parse message payload")
                    null
                }

                result?.result?.let {
                    // The runtime type of the parsed result picks which Api check logs it together
                    // with the raw body; other types are not checked.
                    if (it is MPCMessage) {
                        Api.logInvalidMPCMessageIfNeeded(deviceId, it, responseBody)
                    } else if (it is BroadcastMPCMessageResponse) {
                        Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, it, responseBody)
                    }
                }

                result?.error?.let {
                    // An error inside the parsed result is logged, but the result still goes on to
                    // the callback.
                    Logger.e("$deviceId - Failed to send message, error:$it")
                }

                callback(result)
            }

            // A test interceptor answers the request itself, so nothing is sent
            client.interceptors().forEach {
                // Interceptors run in list order, and non-test results are dropped. The first test
                // interceptor's reply is handled as a send with no error message.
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

                OutgoingMessagesManager.execute(deviceId, payload, handleOutgoingMessage)
            } else {
                // With no JSON payload, nothing is sent and the callback receives null without
                // passing through the handler.
                callback(null)
            }
        }
}
