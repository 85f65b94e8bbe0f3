/*
 * Lazy log line naming the device and the MPC message, built only when invoked.
 */
package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage

class IncomingMessageLog(private val deviceId: String, private val mpcMessage: MPCMessage) : () -> String {
    override fun invoke(): String = "$deviceId - handleIncomingMessage: $mpcMessage"
}
