/*
 * Handles the reply to a key-confirmation request. It is invoked with the raw response body and a
 * transport error message, and logs both. It then parses the body into an Api.Result holding a
 * list of GetAllKeysResponse and passes that result, or null, to the wrapped callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class KeyConfirmationResponseHandler(private val callback: (Api.Result<List<GetAllKeysResponse>>?) -> Unit,
                                              private val deviceId: String) : (String?, String?) -> Unit{
    override fun invoke(responseBody: String?, errorMessage: String?) {
        errorMessage?.also {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }
        Logger.d {
            "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
        }

        // Any Throwable thrown by Gson, such as one from malformed JSON, is logged and becomes
        // null, so the exception does not escape and the callback still runs.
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
        // A server-side error is only logged here; the whole result still goes to the callback,
        // which makes the decision.
        responseObj?.error?.also {
            Logger.e("$deviceId - Failed to send message, error:$it")
        }
        // Receives null when parsing threw, so callers must treat null as a failed exchange.
        callback.invoke(responseObj)
    }
}
