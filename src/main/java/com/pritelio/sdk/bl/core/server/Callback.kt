/*
 * Receives either a typed response or a failure with an optional throwable and error response.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.ErrorResponse

interface Callback<T> {
    fun onResponse(res: Response<T>)
    fun onFailure(t: Throwable? = null, error: ErrorResponse? = null)
}
