/*
 * Callbacks a running step uses to finish, pause, re-enter authenticate or abort the
 * authentication run it belongs to.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context

internal interface AuthStepCompletion {
    val currentStepName: String
    val context: Context
    suspend fun finishStep()
    fun pauseAuth()
    fun authenticate()
    fun abort(sendEvent: Boolean = true)
}
