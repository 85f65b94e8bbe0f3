/*
 * Runs one poll for an add-device setup message as a suspending call. It builds a request that
 * wraps the single body. A test interceptor may answer that request; otherwise the request is
 * serialised and handed to OutgoingMessagesManager. Either way, the reply string goes through a
 * local handler that parses it into an Api.Result of AddDeviceSetupMessage. The handler then
 * passes the result to a ServiceResultCallback, which holds the continuation that resumes the
 * coroutine.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.PollAddDeviceMessageRequest
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

import java.util.HashMap

import kotlinx.coroutines.suspendCancellableCoroutine

internal class PollAddDeviceMessageCall(
    private val provider: HeaderProvider,
    private val body: MPCMessageRequestBody,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<AddDeviceSetupMessage> {

    /**
     * The coroutine stays suspended until the callback built below resumes it.
     */
    override suspend fun execute(): Response<AddDeviceSetupMessage> = suspendCancellableCoroutine { continuation ->
        val deviceId = provider.deviceId()
        // The request carries an empty parameter map and a list containing only this body.
        val request = PollAddDeviceMessageRequest(HashMap<String, Any>(), arrayListOf(body))

        // Built first because both the handler and the interceptor loop need it; it also receives
        // the request method.
        val callback = ServiceResultCallback(
            service,
            continuation,
            interceptor,
            request.method
        )
        // Requests with the upload_logs method are left out of the debug log.
        if (request.method != "upload_logs") {
            Logger.d { "$deviceId - handleOutgoingMessage method:${request.method}" }
        }
        // Parses a single AddDeviceSetupMessage rather than a list, then hands the result to the
        // callback.
        val handler = { responseBody: String?, errorMessage: String? ->
            errorMessage?.let { e ->
                Logger.e("$deviceId - Failed to send message, error:$e")
            }
            Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
            val responseObj = try {
                Api.gson.fromJson<Api.Result<AddDeviceSetupMessage>>(
                    responseBody,
                    object : TypeToken<Api.Result<AddDeviceSetupMessage>>() {}.type
                )
            } catch (e: Throwable) {
                Logger.e(e, "Failed to parse message payload")
                // A parse failure reaches the callback as null.
                null
            }

            (responseObj?.result as Any?)?.also {
                if (it is MPCMessage) {
                    Api.logInvalidMPCMessageIfNeeded(deviceId, it, responseBody)
                } else if (it is BroadcastMPCMessageResponse) {
                    Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, it, responseBody)
                }
            }
            responseObj?.error?.also {
                Logger.e("$deviceId - Failed to send message, error:$it")
            }
            callback.invoke(responseObj)
        }
        // A test interceptor answers the request itself, so nothing is sent
        client.interceptors().forEach {
            // Each interceptor sees the request in order, but only a test interceptor's response
            // is used.
            val interceptedResponse = it.intercept(deviceId, request, ResponseBodyCallback(callback))
            // The first test interceptor stops the loop, so later interceptors are never called.
            if (it.isTestInterceptor) {
                Logger.v(InterceptedResponseLog(request, interceptedResponse))
                handler.invoke(interceptedResponse, null)
                // This only leaves the lambda; resumption happens when the handler calls the
                // callback.
                return@suspendCancellableCoroutine
            }
        }

        val requestBody = request.toJson(Api.gson)?.also {
            // This checks the whole JSON text, so any request mentioning upload_logs anywhere is
            // left out of the log.
            if (!it.contains("upload_logs")) {
                Logger.d(HandleOutgoingMessageRequestLog(deviceId, it))
            }
        }
        requestBody?.also {
            // If serialisation gives null, nothing is sent and the callback gets null right away.
            OutgoingMessagesManager.execute(deviceId, it, handler)
        } ?: callback.invoke(null)
    }

}
