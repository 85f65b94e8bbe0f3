/*
 * Converts an outgoing-message reply body into `Api.Result<SuccessResponse>` for a result
 * callback. It follows the same steps as `SendRequestInterceptedResponseHandler`: log any
 * transport error, parse, log result validity and payload errors, then call back once.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class SendRequestOutgoingResponseHandler(
    private val callback: (Api.Result<*>?) -> Unit,
    private val deviceId: String,
) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        errorMessage?.let {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }

        Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }

        // Parse failures are caught and logged, leaving a null payload so the callback still runs.
        val payload = try {
            Api.gson.fromJson<Api.Result<SuccessResponse>>(
                responseBody,
                object : TypeToken<Api.Result<SuccessResponse>>() {}.type
            )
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

        // The callback gets the payload unchanged, null included; logged errors are not turned
        // into exceptions.
        callback(payload)
    }
}
