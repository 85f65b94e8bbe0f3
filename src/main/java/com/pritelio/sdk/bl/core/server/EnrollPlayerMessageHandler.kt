/*
 * Turns the raw reply to an outgoing enroll-player message into an Api.Result and forwards it to a
 * callback. Transport errors, parse failures and result-level errors are logged, and the callback
 * runs once per call whatever happened.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class EnrollPlayerMessageHandler(
    private val callback: (Api.Result<out Any>?) -> Unit,
    private val deviceId: String,
) : (String?, String?) -> Unit {

    override fun invoke(responseBody: String?, errorMessage: String?) {
        errorMessage?.let {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }
        Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
        // Gson gives null for a null or empty body, and malformed JSON is caught, logged and also
        // becomes null, so the callback gets null rather than an exception.
        val response = runCatching {
            Api.gson.fromJson(responseBody, object : TypeToken<Api.Result<EnrollPlayerResponse>>() {}.type) as Api.Result<out Any>?
        }.onFailure { e ->
            Logger.e(e, "Failed to parse message payload")
        }.getOrNull()
        // These checks only log, and the result is passed on unchanged.
        response?.result?.let { result ->
            if (result is MPCMessage) {
                Api.logInvalidMPCMessageIfNeeded(deviceId, result, responseBody)
            } else if (result is BroadcastMPCMessageResponse) {
                Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, result, responseBody)
            }
        }
        response?.error?.let {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }
        callback(response)
    }
}
