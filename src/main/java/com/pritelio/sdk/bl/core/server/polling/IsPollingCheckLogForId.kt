/*
 * Lazy log line for a polling check on one id, which prints as "null" when absent.
 */
package com.pritelio.sdk.bl.core.server.polling

class IsPollingCheckLogForId(private val deviceId: String, private val id: String?) : () -> String {
    override fun invoke(): String = "$deviceId - Checking isPolling for $deviceId, id: $id"
}
