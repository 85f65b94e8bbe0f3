/*
 * Produces the stop-completed log text when invoked, naming the device, id and jobPoller, which
 * may be null.
 */
package com.pritelio.sdk.bl.core.server.polling

class StopPollingCompletedLog(
    private val deviceId: String,
    private val id: String,
    private val jobPoller: PollingMessagesManager.JobPoller?
) : () -> String {
    override fun invoke() = "$deviceId - stopPollingMessages completed for $id - $jobPoller"
}
