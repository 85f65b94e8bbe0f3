/*
 * Turns the callback-based cloud cosigner certificate request into a suspending call. execute
 * builds the request and lets the first test interceptor answer it directly; otherwise it
 * serializes the request and hands it, with the same handler, to OutgoingMessagesManager. That
 * handler parses the reply into Api.Result and forwards it, possibly null, to callback, which
 * resumes the coroutine through ServiceResultCallback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.CloudCosignerCertificateResponse
import com.pritelio.sdk.bl.core.server.models.GetCloudCosignerCertificateRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until a certificate response arrives, either from a test interceptor or from
 * OutgoingMessagesManager, and hands it to ServiceResultCallback.
 */
internal class CloudCosignerCertificateCall(
    private val provider: HeaderProvider,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<CloudCosignerCertificateResponse> {

    override suspend fun execute(): Response<CloudCosignerCertificateResponse> = suspendCancellableCoroutine { continuation ->
        val deviceId = provider.deviceId()
        // The request is sent with an empty parameter map, and request.method also feeds the log
        // filters and ServiceResultCallback.
        val request: Request = GetCloudCosignerCertificateRequest(HashMap<String, Any>())

        // Results from the handler, from an interceptor's lambda and from a failed serialization
        // all arrive through here.
        val callback: (Api.Result<CloudCosignerCertificateResponse>?) -> Unit = { result ->
            ServiceResultCallback(service, continuation, interceptor, request.method)(result)
        }
        if (request.method != "upload_logs") {
            Logger.d { "$deviceId - handleOutgoingMessage request:$request" }
        }
        val handler: (String?, String?) -> Unit = { responseBody: String?, errorMessage: String? ->
            errorMessage?.let { Logger.e("$deviceId - Failed to send message, error:$errorMessage") }
            Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
            val response: Api.Result<CloudCosignerCertificateResponse>? =
                kotlin.runCatching {
                    // The anonymous TypeToken keeps the generic argument so Gson can use it, and a
                    // malformed body is logged and becomes a null response rather than throwing.
                    Api.gson.fromJson<Api.Result<CloudCosignerCertificateResponse>>(
                        responseBody,
                        object : TypeToken<Api.Result<CloudCosignerCertificateResponse>>() {}.type
                    )
                }.onFailure { e ->
                    Logger.e(e, "Failed to parse message payload")
                }.getOrNull()
            when (val result: Any? = response?.result) {
                is MPCMessage -> Api.logInvalidMPCMessageIfNeeded(deviceId, result, responseBody)
                is BroadcastMPCMessageResponse ->
                    Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, result, responseBody)
            }
            response?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
            callback.invoke(response)
        }
        // This is set once a test interceptor has answered, so the request is not also sent out.
        var handled = false
        for (clientInterceptor in client.interceptors()) {
            // Non-test interceptors still run and their returned body is ignored; the trailing
            // lambda, if invoked, delivers a null result.
            val responseBody: String? =
                clientInterceptor.intercept(deviceId, request) { callback(null) }
            // A test interceptor answers in place of the server
            if (clientInterceptor.isTestInterceptor) {
                Logger.v { "Test interceptor, request: $request, mock response: \n$responseBody" }
                handler.invoke(responseBody, null)
                handled = true
                // Only the first test interceptor answers, and later interceptors are not called.
                break
            }
        }
        if (!handled) {
            // A null JSON means nothing is sent and callback gets null at once.
            request.toJson(Api.gson)?.let { json: String ->
                if (!json.contains("upload_logs")) {
                    Logger.d { "$deviceId - handleOutgoingMessage json:$json" }
                }
                OutgoingMessagesManager.execute(deviceId, json, handler)
            } ?: callback.invoke(null)
        }
    }
}
