/*
 * Fetches the certificate for one player id as a suspending call, which finishes through a
 * ServiceResultCallback bound to the coroutine continuation. A GetPlayerCertificateRequest is
 * built first and passed to the client's interceptors in order; the first one flagged as a test
 * interceptor supplies the reply, which PlayerCertificateHandler parses. When no interceptor is
 * flagged, the request is serialized with Api.gson and handed to OutgoingMessagesManager, and
 * PlayerCertificateOutgoingHandler parses the reply. If serialization yields null, null goes
 * straight to the callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.GetPlayerCertificateRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Queries for player's certificate.
 */
internal class PlayerCertificateCall(
        private val provider: HeaderProvider,
        private val playerId: String,
        private val client: ApiClient,
        private val service: ApiService,
        private val interceptor: TimeoutInterceptor
) : ServiceCall<String> {
    override suspend fun execute(): Response<String> =

            suspendCancellableCoroutine { continuation ->
                val deviceId = provider.deviceId()

                // The request carries an empty header map and a one-element list holding only this
                // player id.
                val message: Request = GetPlayerCertificateRequest(hashMapOf(), arrayListOf(playerId))
                val callback = ServiceResultCallback(service, continuation, interceptor, message.method)
                val responseHandler = PlayerCertificateHandler(callback, deviceId)

                if (message.method != "upload_logs") {
                    Logger.d(HandleOutgoingMessageRequestLog(deviceId, message))
                }

                var processed = false
                // Each interceptor up to and including the first test interceptor is called, but
                // only a test interceptor's returned body is used; the break stops later
                // interceptors from seeing the message.
                for (clientInterceptor in client.interceptors()) {
                    val responseBody = clientInterceptor.intercept(deviceId, message, ResponseBodyCallback(callback))
                    if (clientInterceptor.isTestInterceptor) {
                        processed = true
                        Logger.v(InterceptedResponseLog(message, responseBody))
                        responseHandler.invoke(
                                responseBody,
                                null
                        )
                        break
                    }
                }

                if (!processed) {
                    val json = message.toJson(Api.gson)
                    if (json != null) {
                        if (!json.contains("upload_logs")) {
                            Logger.d(HandleOutgoingMessageRequestLog(deviceId, json))
                        }
                        OutgoingMessagesManager.execute(
                                deviceId = deviceId,
                                json = json,
                                callback = PlayerCertificateOutgoingHandler(
                                        callback = callback,
                                        deviceId = deviceId
                                )
                        )
                    } else {
                        callback.invoke(null)
                    }
                }
            }

}
