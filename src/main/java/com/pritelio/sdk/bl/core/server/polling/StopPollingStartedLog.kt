/*
 * Produces the stop-started log text for a device and id when invoked.
 */
package com.pritelio.sdk.bl.core.server.polling

class StopPollingStartedLog(private val deviceId: String, private val id: String) : () -> String {
    override fun invoke() = "$deviceId - stopPollingMessages started for $id"
}
