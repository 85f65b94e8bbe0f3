/*
 * Produces the add-device stop log text when invoked; a null jobPoller shows as "null".
 */
package com.pritelio.sdk.bl.core.server.polling

class AddDeviceStopLog(private val deviceId: String, private val uniqueId: String, private val jobPoller: PollingMessagesManager.JobPoller?) : () -> String {
    override fun invoke() = "$deviceId - stopPollingAddDeviceMessages completed for $uniqueId - $jobPoller"
}
