/*
 * Handles the raw reply to an outgoing message. It logs any transport error message and parses the
 * body with Gson into an Api.Result. When the result holds an MPC message or a broadcast response,
 * it hands that to Api's validity-logging helpers. It logs any error carried in the result and
 * then passes the parsed result to the wrapped callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger

class HandleOutgoingMessageCallback(private val callback: (Api.Result<*>?) -> Unit, private val deviceId: String) : (String?, String?) -> Unit {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        if (errorMessage != null) {
            Logger.e("$deviceId - Failed to send message, error:$errorMessage")
        }
        Logger.d(HandleOutgoingMessageResponseLog(deviceId, responseBody, errorMessage))
        // Any parse exception becomes null instead of propagating, so the callback below still
        // runs once.
        val result: Api.Result<*>? = try {
            Api.gson.fromJson<Api.Result<*>>(responseBody, HandleOutgoingMessageResultType().type)
        } catch (e: Throwable) {
            Logger.e(e, "Failed to parse message payload")
            null
        }
        // Only these two result types are checked, and other result types pass through unchanged.
        result?.result?.let {
            when (it) {
                is MPCMessage -> {
                    Api.logInvalidMPCMessageIfNeeded(deviceId, it, responseBody)
                }
                is BroadcastMPCMessageResponse -> {
                    Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, it, responseBody)
                }
            }
        }
        result?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
        // Runs even when errorMessage was set, and the result is null when parsing failed or the
        // body was null.
        callback(result)
    }
}
