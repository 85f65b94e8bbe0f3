/*
 * Builds the debug log line for an outgoing-message reply lazily, formatting the text only when
 * invoked.
 */
package com.pritelio.sdk.bl.core.server

internal class RequestAddDeviceSetupLogMessage(
    private val deviceId: String,
    private val responseBody: String?,
    private val errorMessage: String?,
) : () -> String {

    override operator fun invoke(): String =
        "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
}
