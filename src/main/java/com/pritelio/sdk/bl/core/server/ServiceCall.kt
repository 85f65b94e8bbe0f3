package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.launch

/**
 * One backend call, run by [execute] (suspending) or [enqueue] (reporting to a [Callback]).
 */
interface ServiceCall<T> {
    suspend fun execute(): Response<T>

    fun enqueue(callback: Callback<T>) {
        Api.launch {
            val response = execute()
            if (response.isSuccessful) {
                callback.onResponse(response)
            } else {
                callback.onFailure(error = response.error)
            }
        }
    }

    /**
     * Runs the call once, then again up to [retries] more times while it does not succeed.
     */
    suspend fun executeWithRetries(retries: Int, logTag: String): Response<T> {
        var response = execute()
        var retry = 0
        while (!response.isSuccessful && retry < retries) {
            retry++
            Logger.w("$logTag - retry $retry of $retries after error: ${response.error}")
            response = execute()
        }
        return response
    }
}
