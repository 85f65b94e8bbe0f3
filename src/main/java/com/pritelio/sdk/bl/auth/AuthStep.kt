/*
 * Contract for one authentication step: execute does its work and reports through
 * AuthStepCompletion, isPassedStep reports whether it already finished, and undoStep does nothing
 * by default.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import com.pritelio.sdk.bl.core.storage.StorageManager

internal interface AuthStep {

    val name: String

    suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion)

    fun isPassedStep(context: Context, storageManager: StorageManager): Boolean

    /**
     * undo step changes if needed
     */
    fun undoStep(context: Context, storageManager: StorageManager) {}
}
