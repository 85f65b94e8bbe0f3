/*
 * Requests the certificates of every service named by CertificateStore and suspends until a
 * ServiceResultCallback bound to the continuation receives the parsed result. The request goes
 * first to the client's interceptors in order, and the first test interceptor's body is parsed by
 * ServiceCertificatesResponseHandler. Otherwise the request is serialized with Api.gson and sent
 * through OutgoingMessagesManager, and ServiceCertificatesOutgoingHandler parses the reply. Both
 * handlers log, decode to Api.Result<CertificatesResponse> and pass the result, or null, to the
 * same callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.GetServicesCertificatesRequest
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.core.server.models.ServiceNames
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Requests the certificates of the services listed by the certificate store.
 */
internal class ServiceCertificatesCall(
        private val provider: HeaderProvider,
        private val client: ApiClient,
        private val service: ApiService,
        private val interceptor: TimeoutInterceptor
) : ServiceCall<CertificatesResponse> {
    override suspend fun execute(): Response<CertificatesResponse> =
            suspendCancellableCoroutine { continuation ->
                val deviceId = provider.deviceId()

                // All service names are wrapped in a single ServiceNames entry, so the argument
                // list always has exactly one element; the header map is empty.
                val message: Request = GetServicesCertificatesRequest(hashMapOf(), arrayListOf(ServiceNames(CertificateStore.getServiceNames())))
                // The callback also gets the request's method name, the service and the timeout
                // interceptor, and both reply paths below end in this one callback.
                val callback = ServiceResultCallback(service, continuation, interceptor, message.method)
                val responseHandler = ServiceCertificatesResponseHandler(callback, deviceId)

                if (message.method != "upload_logs") {
                    Logger.d(HandleOutgoingMessageRequestLog(deviceId, message))
                }

                var processed = false
                // Non-test interceptors are still called with a ResponseBodyCallback, but their
                // return value is dropped; processed stays false, and the network path runs unless
                // a test interceptor is reached.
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
                            callback = ServiceCertificatesOutgoingHandler(
                                callback = callback,
                                deviceId = deviceId
                            )
                        )
                    } else {
                        // A request that cannot be serialized ends the call with null instead of
                        // sending anything.
                        callback.invoke(null)
                    }
                }
            }
}

/**
 * Parses a response returned by a test interceptor for the certificates request.
 */
internal class ServiceCertificatesResponseHandler(
        private val callback: (Api.Result<CertificatesResponse>?) -> Unit,
        private val deviceId: String
) : (String?, String?) -> Unit {
    /**
     * An errorMessage is logged but does not stop parsing, so a body and an error can arrive
     * together and both are handled.
     */
    override fun invoke(responseBody: String?, errorMessage: String?) {
        if (errorMessage != null) {
            Logger.e("$deviceId - Failed to send message, error:$errorMessage")
        }
        Logger.d(ServiceCertificatesResponseLog(deviceId, responseBody, errorMessage))
        // runCatching turns any Gson exception into a logged failure and a null result, so
        // malformed JSON reaches the callback as null instead of throwing out to the caller.
        val result = runCatching {
            Api.gson.fromJson<Api.Result<CertificatesResponse>>(responseBody, ServiceCertificatesResponseTypeToken().type)
        }.onFailure {
            Logger.e(it, "Failed to parse message payload")
        }.getOrNull()
        val payload: Any? = result?.result
        if (payload is MPCMessage) {
            Api.logInvalidMPCMessageIfNeeded(deviceId, payload, responseBody)
        } else if (payload is BroadcastMPCMessageResponse) {
            Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, payload, responseBody)
        }
        // A decoded error field is only logged; the result that holds it is still passed on, so
        // the callback decides how to treat it.
        val error: ErrorResponse? = result?.error
        if (error != null) {
            Logger.e("$deviceId - Failed to send message, error:$error")
        }
        callback.invoke(result)
    }
}

/**
 * The string is built only when invoked, e.g. device d1 with no body and error timeout gives "d1 -
 * handleOutgoingMessage responseBody:null errorMessage:timeout".
 */
internal class ServiceCertificatesResponseLog(private val deviceId: String, private val responseBody: String?, private val errorMessage: String?) : () -> String {
    override fun invoke() = "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
}

/**
 * Subclassing TypeToken keeps the generic argument of Api.Result<CertificatesResponse> at runtime,
 * which Gson needs to decode the nested result type.
 */
internal class ServiceCertificatesResponseTypeToken : TypeToken<Api.Result<CertificatesResponse>>()

/**
 * Parses the reply to the certificates request sent through the outgoing messages manager.
 */
internal class ServiceCertificatesOutgoingHandler(
        private val callback: (Api.Result<CertificatesResponse>?) -> Unit,
        private val deviceId: String
) : (String?, String?) -> Unit {
    /**
     * Handles the OutgoingMessagesManager reply in the same steps as
     * ServiceCertificatesResponseHandler: log any errorMessage, decode the body, log any error
     * field, then always call back with the result or null.
     */
    override fun invoke(responseBody: String?, errorMessage: String?) {
        if (errorMessage != null) {
            Logger.e("$deviceId - Failed to send message, error:$errorMessage")
        }
        Logger.d(ServiceCertificatesOutgoingLog(deviceId, responseBody, errorMessage))
        val result = runCatching {
            Api.gson.fromJson<Api.Result<CertificatesResponse>>(responseBody, ServiceCertificatesOutgoingTypeToken().type)
        }.onFailure {
            Logger.e(it, "Failed to parse message payload")
        }.getOrNull()
        val payload: Any? = result?.result
        if (payload is MPCMessage) {
            Api.logInvalidMPCMessageIfNeeded(deviceId, payload, responseBody)
        } else if (payload is BroadcastMPCMessageResponse) {
            Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, payload, responseBody)
        }
        val error: ErrorResponse? = result?.error
        if (error != null) {
            Logger.e("$deviceId - Failed to send message, error:$error")
        }
        callback.invoke(result)
    }
}

internal class ServiceCertificatesOutgoingLog(private val deviceId: String, private val responseBody: String?, private val errorMessage: String?) : () -> String {
    override fun invoke() = "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
}

internal class ServiceCertificatesOutgoingTypeToken : TypeToken<Api.Result<CertificatesResponse>>()
