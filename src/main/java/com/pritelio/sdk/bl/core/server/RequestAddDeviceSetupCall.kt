/*
 * Sends one add-device-setup request and suspends until the continuation handed to
 * ServiceResultCallback is resumed. The request is first offered to each client interceptor, and
 * the first test interceptor answers it locally through the intercepted handler. Otherwise the
 * message is serialised and queued with OutgoingMessagesManager, whose reply goes through the
 * outgoing handler. Both handlers end in the same ServiceResultCallback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

internal class RequestAddDeviceSetupCall(
    private val provider: HeaderProvider,
    private val client: ApiClient,
    private val service: ApiService,
    private val interceptor: TimeoutInterceptor
) : ServiceCall<RequestAddDeviceSetupResponse> {
    override suspend fun execute(): Response<RequestAddDeviceSetupResponse> = suspendCancellableCoroutine { continuation ->
        val deviceId = provider.deviceId()
        // The request carries an empty parameter map.
        val message: Request = AddDeviceSetupRequest(HashMap())

        val callback = ServiceResultCallback(service, continuation, interceptor, message.method)

        if (message.method != "upload_logs") {
            Logger.d { "$deviceId - handleOutgoingMessage request:$message" }
        }
        val interceptedCallback = AddDeviceSetupInterceptedResponseHandler(callback, deviceId)
        // Non-test interceptors get the request and a body callback, their return value is
        // ignored, and the loop goes on to the next one.
        for (clientInterceptor in client.interceptors()) {
            val responseBody = clientInterceptor.intercept(deviceId, message, ResponseBodyCallback(callback))
            // A test interceptor answers the request itself, so nothing is sent
            if (clientInterceptor.isTestInterceptor) {
                Logger.v { "${message.method} - handleOutgoingMessage intercepted responseBody:$responseBody" }
                interceptedCallback.invoke(responseBody, null)
                return@suspendCancellableCoroutine
            }
        }
        val json = message.toJson(Api.gson)
        if (json != null) {
            if (!json.contains("upload_logs")) {
                Logger.d { "$deviceId - handleOutgoingMessage json:$json" }
            }
            OutgoingMessagesManager.execute(deviceId, json, AddDeviceSetupOutgoingResponseHandler(callback, deviceId))
        } else {
            // If serialisation yields null, nothing is sent and the callback is given null
            // directly.
            callback.invoke(null)
        }
    }
}
