/*
 * Parses a reply to a get-all-keys message into an Api.Result holding a list of GetAllKeysResponse
 * and hands it to a callback. A transport error, a parse failure or a result error is logged along
 * the way. The code matches GetAllKeysOutgoingResponseHandler except for its log and type classes.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger

internal class GetAllKeysInterceptedResponseHandler(
    private val callback: (Api.Result<out Any>?) -> Unit,
    private val deviceId: String,
) : (String?, String?) -> Unit {

    override fun invoke(responseBody: String?, errorMessage: String?) {
        errorMessage?.let {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }
        Logger.d(GetAllKeysInterceptedResponseLog(deviceId, responseBody, errorMessage))
        val response = runCatching {
            // A fresh TypeToken subclass keeps the list element type, so entries come back as
            // GetAllKeysResponse, while a null body or bad JSON yields null.
            Api.gson.fromJson(responseBody, GetAllKeysInterceptedResultType().type) as Api.Result<out Any>?
        }.onFailure { e ->
            Logger.e(e, "Failed to parse message payload")
        }.getOrNull()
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
