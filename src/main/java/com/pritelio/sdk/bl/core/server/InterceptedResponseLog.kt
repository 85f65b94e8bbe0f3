package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request

/**
 * Log text for a reply that a test interceptor gave in place of the backend.
 */
internal class InterceptedResponseLog(
    private val request: Request,
    private val responseBody: String?
) : () -> String {
    override fun invoke(): String = "Intercepted Api call ${request.method} and return response: $responseBody"
}
