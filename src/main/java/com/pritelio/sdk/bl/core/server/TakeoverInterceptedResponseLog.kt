/*
 * Builds the debug line for an intercepted takeover reply from the device id, raw body and error
 * text, only when invoked.
 */
package com.pritelio.sdk.bl.core.server

internal class TakeoverInterceptedResponseLog(private val deviceId: String, private val responseBody: String?, private val errorMessage: String?) : () -> String {
    override fun invoke(): String {
        return "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
    }
}
