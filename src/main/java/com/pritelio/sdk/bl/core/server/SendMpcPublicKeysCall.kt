/*
 * Sends a backup-key body to the server as an MPC public-keys request and suspends until a result
 * reaches the service callback. `execute` builds the request and wraps the continuation in
 * `ServiceResultCallback`. A test interceptor can then supply the reply. Otherwise the request is
 * serialized and handed to `OutgoingMessagesManager`. Replies on either path go through
 * `SendMpcPublicKeysResponseHandler`, which parses them and forwards the payload, possibly null,
 * to that callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.SendMPCPublicKeysRequest
import com.pritelio.sdk.bl.core.server.models.SendMPCPublicKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

internal class SendMpcPublicKeysCall(
    private val provider: HeaderProvider,
    private val body: BackupKeyBody,
    private val client: ApiClient,
    private val sender: ApiService,
    private val interceptor: TimeoutInterceptor,
) : ServiceCall<SendMPCPublicKeysResponse> {

    /**
     * The coroutine resumes through `callback`, which holds the continuation; each branch below
     * passes either `responseHandler` or a direct null to it.
     */
    override suspend fun execute(): Response<SendMPCPublicKeysResponse> = suspendCancellableCoroutine { continuation ->
        val deviceId: String = provider.deviceId()
        // The request has an empty parameter map and a one-element list holding `body`.
        val request = SendMPCPublicKeysRequest(hashMapOf<String, Any?>(), arrayListOf(body))
        val callback: (Api.Result<*>?) -> Unit = ServiceResultCallback(sender, continuation, interceptor, request.method)
        var intercepted = false
        val responseHandler: (String?, String?) -> Unit = SendMpcPublicKeysResponseHandler(callback, deviceId)
        // Requests with the `upload_logs` method are not logged here, and the JSON check below
        // skips logging whenever that text appears anywhere in the serialized request.
        if (request.method != "upload_logs") {
            Logger.d(HandleOutgoingMessageRequestLog(deviceId, request))
        }

        // Every interceptor runs in order, but only a test interceptor short-circuits. Its data is
        // fed to responseHandler as if it were the server reply, and the loop stops. Results from
        // other interceptors are discarded.
        for (apiInterceptor in client.interceptors()) {
            val interceptedData = apiInterceptor.intercept(deviceId, request, ResponseBodyCallback(callback))

            if (apiInterceptor.isTestInterceptor) {
                Logger.v(InterceptedResponseLog(request, interceptedData))
                responseHandler(interceptedData, null)
                // This flag stops the network send below, so a test reply is not followed by a
                // second reply through `responseHandler`.
                intercepted = true
                break
            }
        }
        if (!intercepted) {
            // If serialization yields null, the callback gets null so the suspended caller still
            // resumes.
            request.toJson(Api.gson)?.let { json ->
                if (!json.contains("upload_logs")) {
                    Logger.d(HandleOutgoingMessageRequestLog(deviceId, json))
                }
                OutgoingMessagesManager.execute(deviceId, json, responseHandler)
            } ?: run {
                callback(null)
            }
        }
    }

}

/**
 * Turns a raw reply into a typed result for `callback`; `errorMessage` is only logged and never
 * forwarded, so a failed send with a null body gives a null payload.
 */
private class SendMpcPublicKeysResponseHandler(
    private val callback: (Api.Result<*>?) -> Unit,
    private val deviceId: String,
) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        errorMessage?.let {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }

        Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }

        // A parse exception is logged and becomes a null payload, so `callback` is still reached.
        val payload = try {
            Api.gson.fromJson<Api.Result<SendMPCPublicKeysResponse>>(
                responseBody,
                object : TypeToken<Api.Result<SendMPCPublicKeysResponse>>() {}.type
            )
        } catch (t: Throwable) {
            Logger.e(t, "Failed to parse message payload")
            null
        }

        // Only `MPCMessage` and `BroadcastMPCMessageResponse` results get the extra validity
        // logging; other results pass through untouched.
        payload?.result?.let { payloadResult ->
            if (payloadResult is MPCMessage) {
                Api.logInvalidMPCMessageIfNeeded(deviceId, payloadResult, responseBody)
            } else if (payloadResult is BroadcastMPCMessageResponse) {
                Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, payloadResult, responseBody)
            }
        }

        payload?.error?.let {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }

        // An error inside the payload is logged but not converted, and the caller must inspect it.
        callback(payload)
    }
}
