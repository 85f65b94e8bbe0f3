package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import kotlinx.coroutines.CancellableContinuation

/**
 * Ends a call: stops the method's timeout and resumes the call's continuation with a [Response]
 * built from the parsed result. A null result (no reply, an unparseable one, or a timeout) gives
 * an error response.
 */
internal class ServiceResultCallback<T>(
    private val service: ApiService,
    private val continuation: CancellableContinuation<Response<T>>,
    private val timeout: TimeoutInterceptor,
    private val method: String
) : (Api.Result<*>?) -> Unit {
    override fun invoke(result: Api.Result<*>?) {
        timeout.stop(method)
        @Suppress("UNCHECKED_CAST")
        val response = if (result == null) {
            Response<T>(null, ErrorResponse(message = "No valid response for $method"))
        } else {
            Response(result.result as T?, result.error)
        }
        service.resume(continuation, response)
    }
}
