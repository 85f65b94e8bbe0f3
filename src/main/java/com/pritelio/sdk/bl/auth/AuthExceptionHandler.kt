/*
 * Coroutine exception handler bound to one Auth run: an uncaught exception is logged with the step
 * in progress, and the run's callback is invoked with failure.
 */
package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.logger.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class AuthExceptionHandler(val auth: Auth) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.e("exception during auth step:${auth.currentStep}", exception)
        auth.invokeCallback(false)
    }
}
