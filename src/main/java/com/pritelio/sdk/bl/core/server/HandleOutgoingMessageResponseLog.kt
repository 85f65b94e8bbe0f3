/*
 * Function object that formats the device id, raw response body and error message into one log
 * line when invoked.
 */
package com.pritelio.sdk.bl.core.server

class HandleOutgoingMessageResponseLog(private val deviceId: String, private val responseBody: String?, private val errorMessage: String?) : () -> String {
    override fun invoke(): String {
        return "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
    }
}
