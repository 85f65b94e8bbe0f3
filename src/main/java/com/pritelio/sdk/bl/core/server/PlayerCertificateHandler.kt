/*
 * Parses a certificate reply, given as responseBody and errorMessage, into Api.Result<String> and
 * passes it to the wrapped callback. As a Function2 it can be used wherever a plain two-string
 * lambda is expected. The debug line is supplied as a PlayerCertificateHandlerLog, and
 * PlayerCertificateHandlerType gives Gson the generic target type.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger

class PlayerCertificateHandler(private val callback: (Api.Result<String>?) -> Unit, private val deviceId: String) : Function2<String?, String?, Unit>{
    override fun invoke(responseBody: String?, errorMessage: String?) {
        // An error message is only logged, and parsing of responseBody still goes ahead.
        errorMessage?.let { Logger.e("$deviceId - Failed to send message, error:$errorMessage") }
        Logger.d(PlayerCertificateHandlerLog(deviceId, responseBody, errorMessage))
        // A null or unparseable responseBody gives null here, and callback is still invoked with it.
        val response: Api.Result<String>? =
            kotlin.runCatching {
                Api.gson.fromJson<Api.Result<String>>(
                    responseBody,
                    PlayerCertificateHandlerType().type
                )
            }.onFailure { e ->
                Logger.e(e, "Failed to parse message payload")
            }.getOrNull()
        when (val result: Any? = response?.result) {
            is MPCMessage -> Api.logInvalidMPCMessageIfNeeded(deviceId, result, responseBody)
            is BroadcastMPCMessageResponse ->
                Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, result, responseBody)
        }
        response?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
        callback.invoke(response)
    }
}
