/*
 * Lazy log line for a polling-state check that covers all messages of a device.
 */
package com.pritelio.sdk.bl.core.server.polling

class IsPollingCheckLogAll(private val deviceId: String) : () -> String {
    override fun invoke(): String = "$deviceId - Checking isPolling for all messages"
}
