/*
 * Handles the raw reply to an enroll-player message. It logs any transport error and the body,
 * then parses the body with Gson into Api.Result<EnrollPlayerResponse>. It runs the Api validity
 * logging helpers on the parsed value, logs any server error, and passes the result to callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken

internal class EnrollPlayerMessageCallback(
  private val callback: (Api.Result<EnrollPlayerResponse>?) -> Unit,
  private val deviceId: String
) : (String?, String?) -> Unit {
  override fun invoke(responseBody: String?, errorMessage: String?) {
    errorMessage?.let { Logger.e("$deviceId - Failed to send message, error:$errorMessage") }
    Logger.d({ "$deviceId - handleOutgoingMessage responseBody:${responseBody} errorMessage:${errorMessage}" })
    // A null body or malformed JSON leaves result null, and callback is still called with that
    // null.
    val result = runCatching {
      Api.gson.fromJson<Api.Result<EnrollPlayerResponse>>(
        responseBody,
        object : TypeToken<Api.Result<EnrollPlayerResponse>>() {}.type
      )
    }.onFailure {
      Logger.e(it, "Failed to parse message payload")
    }.getOrNull()

    // The branches match the runtime type of the parsed value and only log through the Api
    // helpers.
    when (val resultValue: Any? = result?.result) {
      is MPCMessage -> Api.logInvalidMPCMessageIfNeeded(deviceId, resultValue, responseBody)
      is BroadcastMPCMessageResponse -> Api.logInvalidBroadcastMPCMessageResponseIfNeeded(deviceId, resultValue, responseBody)
    }

    result?.error?.let { Logger.e("$deviceId - Failed to send message, error:$it") }
    callback(result)
  }
}
