/*
 * Hook that receives a device id, a request and a timeout callback, and returns an optional
 * string.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request

interface Interceptor {
    fun intercept(deviceId: String, request: Request, timeoutCallback: (() -> Unit)): String?
    val isTestInterceptor: Boolean get() = false
}
