/*
 * Handles the reply to an outgoing message, taking a response body and an optional transport
 * error. It logs any error, parses the body as an Api.Result wrapping a
 * CloudCosignerCertificateResponse, and runs validation logging when the result is an MPC message
 * or broadcast response. It then hands the parsed result, or null, to the wrapped callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.CloudCosignerCertificateResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

class CloudCosignerCertificateOutgoingCallback(
    private val callback: (Api.Result<CloudCosignerCertificateResponse>?) -> Unit,
    private val deviceId: String
) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        if (errorMessage != null) {
            Logger.e("$deviceId - Failed to send message, error:$errorMessage")
        }
        Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
        val response: Api.Result<CloudCosignerCertificateResponse>? = try {
            // A parse exception is logged and turns into null, so a malformed body never escapes
            // this method.
            Api.gson.fromJson(responseBody, object : TypeToken<Api.Result<CloudCosignerCertificateResponse>>() {}.type)
        } catch (e: Throwable) {
            Result.failure<String>(e).exceptionOrNull()?.let { Logger.e(it, "Failed to parse message payload") }
            null
        }
        response?.result?.let {
            if (it is MPCMessage) Api.logInvalidMPCMessageIfNeeded(deviceId, it, responseBody)
            else if (it is BroadcastMPCMessageResponse) Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, it, responseBody)
        }
        response?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
        // Runs once per invoke, even when errorMessage was set or parsing failed, so the caller
        // always hears back.
        callback(response)
    }
}
