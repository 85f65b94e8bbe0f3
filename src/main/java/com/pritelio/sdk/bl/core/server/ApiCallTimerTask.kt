/*
 * Timer task that logs when it is created and, when it runs on timeout, logs the elapsed seconds
 * for the method and then invokes the supplied action.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.TimedTimerTask
import com.pritelio.sdk.bl.logger.Logger

class ApiCallTimerTask(val method: String, val action: () -> Unit) : TimedTimerTask() {
    init {
        Logger.i("Api call waiting for method:$method")
    }

    override fun run() {
        Logger.i("Api call TIMEOUT: timed out after: $elapsedTimeSeconds seconds waiting for method:$method")
        action()
    }
}
