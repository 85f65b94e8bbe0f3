/*
 * Builds a log line from a device id, reply body and error message, only when invoked.
 */
package com.pritelio.sdk.bl.core.server

internal class PollAddDeviceLogMessage(private val deviceId: String, private val responseBody: String?, private val errorMessage: String?) : () -> String {
    override fun invoke() = "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
}
