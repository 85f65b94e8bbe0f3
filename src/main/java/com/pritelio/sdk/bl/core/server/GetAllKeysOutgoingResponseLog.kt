/*
 * Supplies the get-all-keys debug message lazily, because the string is built only when invoke
 * runs.
 */
package com.pritelio.sdk.bl.core.server

internal class GetAllKeysOutgoingResponseLog(
    private val deviceId: String,
    private val responseBody: String?,
    private val errorMessage: String?,
) : () -> String {
    override fun invoke(): String {
        return "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage"
    }
}
