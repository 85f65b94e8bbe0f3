package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ErrorResponse

/**
 * A backend reply: its result, or the error that came instead.
 */
class Response<T>(private val body: T?, val error: ErrorResponse?) {
    val isSuccessful: Boolean
        get() = error == null

    fun body(): T? = body
}
