package com.pritelio.sdk.bl.core.mpc

import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * A [TimerTask] that knows how long ago it was created.
 */
abstract class TimedTimerTask : TimerTask() {
    private val createdAtNanos = System.nanoTime()

    val elapsedTimeSeconds: Long
        get() = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - createdAtNanos)
}
