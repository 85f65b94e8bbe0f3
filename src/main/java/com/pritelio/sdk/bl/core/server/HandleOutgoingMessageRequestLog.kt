/*
 * Function object that formats a device id and an outgoing request into a log line when invoked.
 */
package com.pritelio.sdk.bl.core.server

class HandleOutgoingMessageRequestLog(private val deviceId: String, private val request: Any) : () -> String {
    override fun invoke(): String {
        return "$deviceId - handleOutgoingMessage request:$request"
    }
}
