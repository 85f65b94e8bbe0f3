/*
 * Turns a raw reply into an Api.Result for a callback. An error message is logged but does not
 * stop parsing, and the body is parsed with Api.gson. Results of type MPCMessage or
 * BroadcastMPCMessageResponse are passed to Api's logging checks, and a server error is logged.
 * The parsed result, or null, is then handed on.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

class ResponseCallback1 (
    private val callback: (Api.Result<*>?) -> Unit,
    private val deviceId: String
): Function2<String?, String?, Unit> {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        if (errorMessage != null) {
            Logger.e("$deviceId - Failed to send message, error:$errorMessage")
        }
        Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
        // A null body makes Gson return null, and a malformed one is caught here, so both reach
        // callback as null instead of throwing.
        val req = try {
            Api.gson.fromJson<Api.Result<*>>(responseBody, object : TypeToken<Api.Result<*>>() {}.type)
        } catch (err: Throwable) {
            Logger.e(err, "Failed to parse message payload")
            null
        }
        val res = req?.result
        if (res != null) {
            val id = deviceId
            if (res is MPCMessage) {
                Api.logInvalidMPCMessageIfNeeded(id, res, responseBody)
            } else if (res is BroadcastMPCMessageResponse) {
                Api.logInvalidBroadcastMPCMessageResponseIfNeeded(
                    id,
                    res,
                    responseBody
                )
            }
        }
        val errRes = req?.error
        if (errRes != null) {
            Logger.e("$deviceId - Failed to send message, error:$errRes")
        }
        // This is reached on every path through invoke, including failed parses.
        callback.invoke(req)
    }
}
