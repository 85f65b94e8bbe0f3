/*
 * Turns the raw reply to a public-keys request into a parsed result for a callback. The class is
 * itself a function of two nullable strings, so it can be passed wherever a (responseBody,
 * errorMessage) callback is expected. invoke logs any send error, parses the body with Api.gson,
 * reports malformed MPC payloads, logs a server error, then hands the result, or null, to
 * callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.SendMPCPublicKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

class SendMpcPublicKeysHandler(
    private val callback: (Api.Result<*>?) -> Unit,
    private val deviceId: String
) : (String?, String?) -> Unit {

    /**
     * handling the result from the server of request for public keys
     * @param responseBody rawResponseBody - string json
     * @param errorMessage error reported while sending, if any
     */
    override fun invoke(
        responseBody: String?,
        errorMessage: String?
    ) {

        // A send error is logged but does not stop the rest of the method, so responseBody is
        // still parsed.
        if (errorMessage != null) {

            Logger.e("$deviceId - Failed to send message, error:$errorMessage")

        }

        Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })

        // A parse failure is caught and logged, not thrown, so callback still runs, with null; a
        // null responseBody also gives null.
        val parsedResult: Api.Result<SendMPCPublicKeysResponse?>? = runCatching {

            Api.gson.fromJson<Api.Result<SendMPCPublicKeysResponse?>>(
                responseBody,
                object : TypeToken<Api.Result<SendMPCPublicKeysResponse?>>() {}.type
            )

        }.onFailure {

            Logger.e(it, "Failed to parse message payload")

        }.getOrNull()?.let { result ->

            // Log malformed MPC payloads
            if (result.result is MPCMessage) {

                Api.logInvalidMPCMessageIfNeeded(
                    deviceId = deviceId,
                    mpcMessage = result.result,
                    responseBody = responseBody
                )

            } else if (result.result is BroadcastMPCMessageResponse) {

                Api.logInvalidBroadcastMPCMessageResponseIfNeeded(
                    deviceId = deviceId,
                    broadcastMPCMessageResponse = result.result,
                    responseBody = responseBody
                )

            }

            return@let result

        }?.run {

            // A server-reported error is only logged, and the same result still reaches callback.
            if (error != null) {

                Logger.e("$deviceId - Failed to send message, error:${error}")

            }

            return@run this

        }

        callback(parsedResult)

    }

}
