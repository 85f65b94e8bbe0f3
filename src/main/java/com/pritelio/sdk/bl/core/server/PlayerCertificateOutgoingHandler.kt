package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.logger.Logger

/**
 * Named Function2 form of the response handler for Api.Result<String>: it parses, logs, then
 * forwards.
 */
class PlayerCertificateOutgoingHandler(private val callback: (Api.Result<String>?) -> Unit, private val deviceId: String) : Function2<String?, String?, Unit>{
    override fun invoke(message: String?, errorMessage: String?) {
        errorMessage?.let { Logger.e("$deviceId - Failed to send message, error:$errorMessage") }
        Logger.d(PlayerCertificateOutgoingHandlerLog(deviceId, message, errorMessage))
        // A null or unparseable message gives null here, and callback is still invoked with it.
        val updatesResponse: Api.Result<String>? =
            kotlin.runCatching {
                Api.gson.fromJson<Api.Result<String>>(
                    message,
                    PlayerCertificateOutgoingHandlerType().type
                )
            }.onFailure { e ->
                Logger.e(e, "Failed to parse message payload")
            }.getOrNull()
        when (val result: Any? = updatesResponse?.result) {
            is MPCMessage -> Api.logInvalidMPCMessageIfNeeded(deviceId, result, message)
            is BroadcastMPCMessageResponse ->
                Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, result, message)
        }
        // A server error is logged, and the result is still forwarded.
        updatesResponse?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
        callback.invoke(updatesResponse)
    }
}
