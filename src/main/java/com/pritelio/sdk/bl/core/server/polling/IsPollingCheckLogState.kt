/*
 * Lazy log line for a polling check on one unique id. It reports the flags, job and poller as they
 * were when the object was made, and a missing job or poller prints as "null".
 */
package com.pritelio.sdk.bl.core.server.polling

import kotlinx.coroutines.Job

class IsPollingCheckLogState(
    private val deviceId: String,
    private val uniqueId: String,
    private val isJobActive: Boolean,
    private val isDispatcherActive: Boolean,
    private val currentJob: Job?,
    private val currentPoller: CoroutinePoller?
) : () -> String {
    override fun invoke(): String =
        "$deviceId - Checking isPolling for $uniqueId: isJobActive: $isJobActive, " +
                "isDispatcherActive: $isDispatcherActive, job:$currentJob, poller: $currentPoller"
}
