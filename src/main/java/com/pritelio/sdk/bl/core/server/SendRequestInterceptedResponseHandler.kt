/*
 * Parses a raw reply string into `Api.Result<SuccessResponse>` and hands it to a result callback.
 * Along the way it logs transport error text, parse failures and any error carried in the result.
 * As a `(String?, String?) -> Unit`, it fits wherever a body-and-error reply handler is expected.
 * The error-message argument only affects logging.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class SendRequestInterceptedResponseHandler(
    private val callback: (Api.Result<*>?) -> Unit,
    private val deviceId: String,
) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        errorMessage?.let {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }

        Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }

        // Any parse exception is logged and yields a null payload instead of propagating.
        val payload = try {
            Api.gson.fromJson<Api.Result<SuccessResponse>>(responseBody, object : TypeToken<Api.Result<SuccessResponse>>() {}.type)
        } catch (t: Throwable) {
            Logger.e(t, "Failed to parse message payload")
            null
        }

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

        // Null arrives here after an unparsable or null body, so the callback must handle a
        // missing result.
        callback(payload)
    }
}
