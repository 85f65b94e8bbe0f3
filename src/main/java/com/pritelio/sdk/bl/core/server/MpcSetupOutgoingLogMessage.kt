/*
 * Builds the outgoing-message debug line lazily, so the string is formed only when invoked.
 */
package com.pritelio.sdk.bl.core.server

class MpcSetupOutgoingLogMessage (
    private val deviceId: String,
    private val responseBody: String?,
    private val errorMessage: String?
    ): Function0<String> {

    override fun invoke(): String {
        return "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
    }
}
