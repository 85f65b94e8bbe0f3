/*
 * Processes the reply to a sent key-confirmation message. It takes the raw body and a transport
 * error, logs them, and parses the body into an Api.Result holding a list of GetAllKeysResponse.
 * The parsed object, or null on a parse failure, is then forwarded to the supplied callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class KeyConfirmationSendHandler(private val callback: (Api.Result<List<GetAllKeysResponse>>?) -> Unit,
                                          private val deviceId: String) : (String?, String?) -> Unit{
    override fun invoke(responseBody: String?, errorMessage: String?) {
        // The transport error is logged before parsing, whether or not a body also arrived.
        errorMessage?.also {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }
        Logger.d {
            "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
        }

        // Any Throwable from Gson is caught and turned into null, so a bad payload reaches the
        // callback as null instead of as an exception.
        val responseObj = try {
            Api.gson.fromJson<Api.Result<List<GetAllKeysResponse>>>(
                responseBody, object : TypeToken<Api.Result<List<GetAllKeysResponse>>>() {}.type
            )
        } catch (e: Throwable) {
            Logger.e(e, "Failed to parse message payload")
            null
        }

        (responseObj?.result as Any?)?.also {
            if (it is MPCMessage) {
                Api.logInvalidMPCMessageIfNeeded(deviceId, it, responseBody)
            } else if (it is BroadcastMPCMessageResponse) {
                Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, it, responseBody)
            }
        }
        // This only logs the server-reported error; the caller sees it through the result it
        // receives.
        responseObj?.error?.also {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }
        callback.invoke(responseObj)
    }
}
