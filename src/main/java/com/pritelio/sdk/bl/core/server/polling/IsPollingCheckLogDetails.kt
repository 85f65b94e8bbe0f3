/*
 * Lazy log line. The job and dispatcher flags are fixed at construction, but
 * PollingMessagesManager.pollers is read only when the line is invoked.
 */
package com.pritelio.sdk.bl.core.server.polling

class IsPollingCheckLogDetails(
    private val deviceId: String, private val isJobActive: Boolean, private val isDispatcherActive: Boolean
) : () -> String {
    override fun invoke(): String = "$deviceId - Checking isPolling for all messages: isJobActive: $isJobActive, " +
            "isDispatcherActive: $isDispatcherActive, jobPollers: ${PollingMessagesManager.pollers}"
}
