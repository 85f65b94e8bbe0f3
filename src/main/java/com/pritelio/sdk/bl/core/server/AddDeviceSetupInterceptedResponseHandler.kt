/*
 * Turns a client interceptor's reply to an add-device-setup request into an
 * Api.Result<RequestAddDeviceSetupResponse>. The raw body and any error are logged, the body is
 * parsed with the shared Gson through the matching type token, and MPC payloads are checked before
 * the result goes to the callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse
import com.pritelio.sdk.bl.logger.Logger

internal class AddDeviceSetupInterceptedResponseHandler(private val callback: (Api.Result<RequestAddDeviceSetupResponse>?) -> Unit, private val deviceId: String) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        if (errorMessage != null) {
            Logger.e("$deviceId - Failed to send message, error:" + errorMessage)
        }
        Logger.d(AddDeviceSetupInterceptedResponseLog(deviceId, responseBody, errorMessage))
        // Any parse exception is logged and becomes a null result, so the callback still runs,
        // only with null.
        val result = try {
            Api.gson.fromJson<Api.Result<RequestAddDeviceSetupResponse>>(responseBody, AddDeviceSetupInterceptedResponseType().type)
        } catch (e: Throwable) {
            Logger.e(e, "Failed to parse message payload")
            null
        }
        val payload: Any? = result?.result
        if (payload != null) {
            if (payload is MPCMessage) {
                Api.logInvalidMPCMessageIfNeeded(deviceId, payload, responseBody)
            } else if (payload is BroadcastMPCMessageResponse) {
                Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, payload, responseBody)
            }
        }
        if (result?.error != null) {
            Logger.e("$deviceId - Failed to send message, error:" + result.error)
        }
        // Reached on every path, including a transport error or a failed parse, so the caller gets
        // exactly one answer per invoke.
        callback.invoke(result)
    }
}
