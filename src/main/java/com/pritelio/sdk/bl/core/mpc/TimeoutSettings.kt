package com.pritelio.sdk.bl.core.mpc

import java.util.concurrent.TimeUnit

/**
 * The kinds of message a flow waits for.
 */
enum class MessageType {
    MPC_START_ADD_DEVICE
}

/**
 * How long a flow waits for a message of each [MessageType].
 */
class TimeoutSettings {
    /**
     * @return the wait in milliseconds
     */
    fun timeOutForMessageType(type: MessageType): Long = when (type) {
        MessageType.MPC_START_ADD_DEVICE -> TimeUnit.MINUTES.toMillis(5)
    }
}
