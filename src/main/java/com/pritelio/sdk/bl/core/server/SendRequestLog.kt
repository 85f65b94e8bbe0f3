/*
 * Builds a debug line naming the device and request method, computed only when the logger invokes
 * it.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request

internal class SendRequestLog(
    private val deviceId: String,
    private val request: Request,
) : () -> String {
    override fun invoke(): String {
        return "$deviceId - calling sendRequest for ${request.method}"
    }
}
