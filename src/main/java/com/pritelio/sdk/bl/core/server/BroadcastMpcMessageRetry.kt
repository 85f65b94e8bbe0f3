/*
 * Runs a broadcast MPC message call through its retry helper and reports only the final outcome to
 * the callback.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse

internal suspend fun enqueueWithRetries(
    call: ServiceCall<BroadcastMPCMessageResponse>,
    retries: Int,
    logTag: String,
    callback: Callback<BroadcastMPCMessageResponse>
) {
    val response = call.executeWithRetries(retries, logTag)
    // A successful response goes whole to onResponse, and any other response passes only its error
    // to onFailure.
    if (response.isSuccessful) {
        callback.onResponse(response)
    } else {
        callback.onFailure(error = response.error)
    }
}
