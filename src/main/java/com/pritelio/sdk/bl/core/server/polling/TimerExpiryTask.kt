/*
 * A timer task that, when it fires, first logs the expiry of timerId for its device and then runs
 * the onExpired callback.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.TimedTimerTask
import com.pritelio.sdk.bl.logger.Logger

class TimerExpiryTask(private val deviceId: String, private val timerId: String, val onExpired: () -> (Unit)) : TimedTimerTask() {
    override fun run() {
        Logger.i("$deviceId - timerId: $timerId expired")
        onExpired.invoke()
    }
}
