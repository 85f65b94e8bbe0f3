/*
 * Parses a reply body into an Api.Result and passes it to a callback, logging on the way. A
 * transport error message is logged first, and parsing still proceeds. MPCMessage and
 * BroadcastMPCMessageResponse results go through Api's invalid-message logging, and a non-null
 * error field is logged. The parsed result, or null, is passed on.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

class ResponseCallback2 (
    private val callback: (Api.Result<*>?) -> Unit,
    private val deviceId: String
): Function2<String?, String?, Unit> {
    override fun invoke(responseBody: String?, errorMessage: String?) {
        if (errorMessage != null) {
            Logger.e("$deviceId - Failed to send message, error:$errorMessage")
        }
        Logger.d { "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" }
        // Gson returns null for a null body, and any parse exception is caught, so callback then
        // receives null.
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
        // No earlier return exists, so the callback is invoked once per invoke call whatever the
        // parse outcome.
        callback.invoke(req)
    }

}
