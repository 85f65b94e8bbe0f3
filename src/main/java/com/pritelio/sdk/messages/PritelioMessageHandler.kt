/*
 * Single-method handler that sends an outgoing payload and reports the result through either the
 * response callback or the error callback.
 */
package com.pritelio.sdk.messages

import androidx.annotation.Keep

@Keep
fun interface PritelioMessageHandler {
  fun handleOutgoingMessage(payload: String, responseCallback: (String) -> Unit, errorCallback: (String) -> Unit)
}
