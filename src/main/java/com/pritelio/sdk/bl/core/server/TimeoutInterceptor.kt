package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request
import java.util.Timer
import java.util.concurrent.TimeUnit

/**
 * Starts an [ApiCallTimerTask] for each request method; when no reply has stopped it in time, it
 * fires the request's timeout callback.
 */
class TimeoutInterceptor : Interceptor {
    private val tasks = HashMap<String, ApiCallTimerTask>()

    override fun intercept(deviceId: String, request: Request, timeoutCallback: () -> Unit): String? {
        val task = ApiCallTimerTask(request.method, timeoutCallback)
        synchronized(tasks) {
            tasks.put(request.method, task)?.cancel()
        }
        timer.schedule(task, TIMEOUT_MILLIS)
        return null
    }

    /**
     * Stops the timeout of [method], called when its reply has come.
     */
    fun stop(method: String) {
        synchronized(tasks) {
            tasks.remove(method)?.cancel()
        }
    }

    private companion object {
        val TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30)
        val timer = Timer("ApiCallTimeout", true)
    }
}
