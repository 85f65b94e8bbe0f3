/*
 * Runs and tracks background polling in one IO coroutine scope, for three kinds of work: MPC
 * messages, add-device setup messages and key confirmation. The listenFor entry points first stop
 * any existing poller for the same key. They then build a DataRepository and a CoroutinePoller,
 * launch a job and store job and poller together in pollers under a key made from device id, poll
 * type and request id. Add-device and key-confirmation polls also arm a Timer, stored in timers
 * under the same key, so that a stop call can cancel the poll and its timeout together. The
 * suspend handlers bridge to blocking tasks through suspendCancellableCoroutine plus runBlocking.
 */
package com.pritelio.sdk.bl.core.server.polling

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.core.mpc.IncompleteDeviceSetup
import com.pritelio.sdk.bl.core.mpc.InvalidPhysicalDeviceId
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessageError
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.TimeoutSettings
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.logger.Logger
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

object PollingMessagesManager : CoroutineScope {
    /**
     * The getter reads parentJob on every access, so each launch becomes a child of whichever Job
     * parentJob holds at that moment; cancelling that Job cancels every job launched under it.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.IO + parentJob
    var parentJob = Job()
    /**
     * Pairs a launched coroutine with the poller it drives; cancel stops the coroutine and closes
     * the poller, so neither is left running alone.
     */
    data class JobPoller(val job: Job, val poller: CoroutinePoller) {
        fun cancel() {
            job.cancel()
            poller.close()
        }
    }
    /**
     * Keys have the form "deviceId-type-id" (see buildPollerKey); timers uses the same keys, so
     * one key finds both a poll and its timeout.
     */
    val pollers = ConcurrentHashMap<String, JobPoller>()
    var timers = ConcurrentHashMap<String, Timer>()

    private fun startPollingMessages(
        context: Context,
        deviceId: String,
        id: String,
        sendAck: Boolean,
        pollOnlySingleMessage: Boolean
    ) {
        val pollerKey = buildPollerKey(deviceId, id, "poll_mpc_msg")
        val repository = DataRepository(context, deviceId, id)
        val poller =
            CoroutinePoller(repository, Dispatchers.IO)
        // The returned Job is registered with its poller so that stopPollingMessages can later
        // cancel both by key.
        launch {
            pollMessagesJob(poller, deviceId, id, context, repository, sendAck, pollOnlySingleMessage)
        }.also {
            pollers[pollerKey] = JobPoller(it, poller)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun isPolling(deviceId: String, id: String? = null, type: String = "poll_mpc_msg"): Boolean {
        Logger.d { IsPollingCheckLogForId(deviceId, id) }
        var isJobActive = false
        var isDispatcherActive = false
        val key = id?.let { buildPollerKey(deviceId, it, type) }

        if (key == null) {
            Logger.d { IsPollingCheckLogAll(deviceId) }
            // Only this device's pollers count (every key starts with "$deviceId-").
            val devicePollers = pollers.filterKeys { it.startsWith("$deviceId-") }
            val availableJobPoller = devicePollers.asIterable().firstOrNull { it.value.job.isActive }
            isJobActive = availableJobPoller != null

            val poller = devicePollers.asIterable().firstOrNull { it.value.poller.dispatcher.isActive }
            isDispatcherActive = poller != null
            Logger.d { IsPollingCheckLogDetails(deviceId, isJobActive, isDispatcherActive) }
        } else {
            val job = pollers[key]?.job
            // A missing entry counts as inactive.
            isJobActive = job?.isActive ?: false
            val poller = pollers[key]?.poller
            isDispatcherActive = poller?.dispatcher?.isActive ?: false
            Logger.d {
                IsPollingCheckLogState(
                    deviceId,
                    key,
                    isJobActive,
                    isDispatcherActive,
                    job,
                    poller
                )
            }
        }

        return isJobActive && isDispatcherActive
    }

    /**
     * For example, deviceId "d1", id "r7" and type "poll_mpc_msg" give "d1-poll_mpc_msg-r7".
     */
    internal fun buildPollerKey(deviceId: String, id: String, type: String) =
        "$deviceId-$type-$id"

    internal fun sendMessageAck(
        repository: DataRepository
    ) {
        // runBlocking holds the calling thread until the ack sender finishes.
        runBlocking {
            MessageAckSender(repository).send(this)
        }
    }

    /**
     * Returns false at once, after stopping the flow, for an invalid physical device id or an
     * incomplete device setup. Any other error is logged and still falls through to reading the
     * body. A null response reaches handleMessage with a null message.
     */
    internal suspend fun pollMpcMessage(
        context: Context?,
        response: Response<MPCMessage>?,
        deviceId: String,
        repository: DataRepository,
        id: String,
        sendAck: Boolean,
        pollOnlySingleMessage: Boolean
    ): Boolean {
        var mpcMessage: MPCMessage? = null
        response?.let {
            if (response.error != null) {
                Logger.e("$deviceId - pollMPCMessage failed for $id with error: ${response.error}")
                when {
                    response.error.isInvalidPhysicalDeviceId() -> {
                        stopMPCFlow(deviceId, id, InvalidPhysicalDeviceId)
                        return false
                    }
                    response.error.isIncompleteDeviceSetup() -> {
                        stopMPCFlow(deviceId, id, IncompleteDeviceSetup)
                        return false
                    }
                }
            }
            mpcMessage = response.body()
        }
        return handleMessage(mpcMessage, deviceId, repository, id, sendAck, pollOnlySingleMessage)
    }

    private fun stopMPCFlow(
        deviceId: String,
        id: String,
        error: MPCMessageError
    ) {
        // Polling stops synchronously so no further poll fires; the flow teardown is launched in
        // this scope so the polling caller is not blocked by it.
        Logger.d { StopMpcFlowLog(deviceId, id) }
        stopPollingMessages(deviceId, id)
        launch {
            stopMpcFlow(deviceId, id, error)
        }
    }

    private suspend fun handleMessage(
        mpcMessage: MPCMessage?,
        deviceId: String,
        repository: DataRepository,
        id: String,
        sendAck: Boolean,
        pollOnlySingleMessage: Boolean
    ): Boolean {

        // runBlocking runs the handler to completion on the current thread. The Boolean returned
        // is whatever MessageHandlingJob resumes cont with.
        return suspendCancellableCoroutine { cont ->
            runBlocking {
                MessageHandlingJob(cont, mpcMessage, pollOnlySingleMessage, deviceId, id, sendAck, repository).run()
            }
        }
    }

    // region listen for AddDeviceSetupMessages
    internal fun listenForAddDeviceMessages(
        context: Context,
        deviceId: String,
        requestId: String,
        callback: (message: AddDeviceSetupMessage?) -> Unit
    ) {
        // Stopping first makes a repeated request restart cleanly: the old job, poller and timeout
        // for the same requestId are dropped before new ones are stored.
        stopPollingAddDeviceMessages(deviceId, requestId)
        startPollingAddDeviceMessages(context, deviceId, requestId, callback)
    }

    private fun startPollingAddDeviceMessages(
        context: Context,
        deviceId: String,
        requestId: String,
        callback: (message: AddDeviceSetupMessage?) -> Unit
    ) {
        val pollerKey = buildPollerKey(deviceId, requestId, "poll_add_device_msg")
        // Add a timeout for the add device request
        val requestTimeOut = AddDeviceTimeoutAction(deviceId, requestId, callback)
        // The timer shares pollerKey with the poller, which lets stopPollingAddDeviceMessages
        // cancel the poll and its timeout in one call.
        scheduleAddDeviceTimeout(deviceId, pollerKey, requestTimeOut)
        val repository = DataRepository(context, deviceId, requestId)

        val poller =
            CoroutinePoller(repository, Dispatchers.IO)

        launch {
            AddDevicePollingJob(poller, deviceId, requestId, callback).start(this)
        }.also {
            pollers[pollerKey] = JobPoller(it, poller)
        }
    }

    private fun scheduleAddDeviceTimeout(
        deviceId: String,
        uniqueId: String,
        callback: () -> Unit
    ) {
        // The delay comes from the timeout configured for the MPC_START_ADD_DEVICE message type.
        startTimer(
            deviceId,
            uniqueId,
            TimeoutSettings().timeOutForMessageType(MessageType.MPC_START_ADD_DEVICE),
            callback
        )
    }

    private fun startTimer(
        deviceId: String,
        uniqueId: String,
        delay: Long,
        callback: () -> Unit
    ) {
        Logger.i("$deviceId - timerId: $uniqueId schedule new timer for $delay")
        // Each call creates its own Timer and records it by key so that cancelTimer can find it
        // later.
        val timer = Timer().also {
            timers[uniqueId] = it
        }
        timer.schedule(TimerExpiryTask(deviceId, uniqueId, callback), delay)
    }

    /**
     * Cancelling discards the scheduled expiry task, and purge drops it from the queue; nothing
     * happens when no timer is stored for the key.
     */
    private fun cancelTimer(uniqueId: String) {
        timers[uniqueId]?.also {
            it.cancel()
            it.purge()
            timers.remove(uniqueId)
        }
    }

    internal suspend fun handleAddDeviceMessage(
        message: AddDeviceSetupMessage?,
        deviceId: String,
        requestId: String,
        callback: (message: AddDeviceSetupMessage) -> Unit
    ) {
        // The Boolean the task resumes with is not used here; the call only waits until the task
        // has resumed the continuation.
        suspendCancellableCoroutine<Boolean> { cont ->
            runBlocking {
                AddDeviceMessageTask(cont, message, callback, deviceId, requestId).run()
            }
        }
    }

    internal fun stopPollingAddDeviceMessages(
        deviceId: String,
        requestId: String
    ) {
        val pollerKey = buildPollerKey(deviceId, requestId, "poll_add_device_msg")
        Logger.i("$deviceId - stopPollingAddDeviceMessages started for $requestId")
        // also runs even when no poller exists, so the map entry and the timer are cleared in
        // either case; the logged value is the JobPoller or null.
        pollers[pollerKey]?.apply {
            cancel()
        }.also {
            pollers.remove(pollerKey)
            cancelTimer(pollerKey)
        }.also {
            Logger.i("$deviceId - stopPollingAddDeviceMessages completed for requestId: $requestId")
            Logger.d { AddDeviceStopLog(deviceId, pollerKey, it) }
        }
    }
    //endregion listen for AddDeviceSetupMessages

    //region listen for MPCMessages
    internal fun listenForMPCMessages(
        context: Context,
        deviceId: String,
        id: String,
        sendAck: Boolean = false,
        pollOnlySingleMessage: Boolean = false
    ) {
        // Same restart rule as for add-device messages: any running MPC poll for this id is
        // cancelled before a new one is launched.
        stopPollingMessages(deviceId, id)
        startPollingMessages(context, deviceId, id, sendAck, pollOnlySingleMessage)
    }

    @Keep
    internal fun handleIncomingMessage(
        deviceId: String,
        mpcMessage: MPCMessage,
        id: String,
        callback: (Boolean) -> Unit
    ) {
        Logger.d { IncomingMessageLog(deviceId, mpcMessage) }
        // Sending runs in this scope rather than on the caller's thread; the callback receives the
        // Boolean result.
        launch {
            IncomingMessageSender(deviceId, mpcMessage, id, callback).run(this)
        }
    }

    internal fun stopPollingMessages(
        deviceId: String,
        id: String
    ) {
        val pollerKey = buildPollerKey(deviceId, id, "poll_mpc_msg")
        Logger.d { StopPollingStartedLog(deviceId, id) }
        // MPC polls arm no timer, so unlike the other stop calls only the poller entry is removed.
        pollers[pollerKey]?.apply {
            cancel()
        }.also {
            pollers.remove(pollerKey)
        }.also {
            Logger.i("$deviceId - stopPollingMessages completed for $id")
            Logger.d { StopPollingCompletedLog(deviceId, id, it) }
        }
    }
    //endregion listen for MPCMessages

    //region Poll key confirmation
    internal fun listenForPollKeyConfirmation(
        context: Context,
        deviceId: String,
        keyIds: List<String>,
        callback: (message: List<GetAllKeysResponse>?) -> Unit
    ) {
        stopPollingKeyConfirmation(deviceId, keyIds)
        startPollingKeyConfirmation(context, deviceId, keyIds, callback)
    }

    fun startPollingKeyConfirmation(
        context: Context,
        deviceId: String,
        keyIds: List<String>,
        callback: (message: List<GetAllKeysResponse>?) -> Unit
    ) {
        // joinToString uses ", " as separator, so ["a","b"] gives "a, b" and the key
        // "d1-poll_key_confirmation-a, b"; the same ids in another order give a different key.
        val keyConfirmationId = keyIds.joinToString()
        val pollerKey = buildPollerKey(deviceId, keyConfirmationId, "poll_key_confirmation")
        val requestTimeOut = KeyConfirmationTimeoutAction(deviceId, keyIds, callback)
        // A fixed 15 s (15000 ms) timeout, after which stopAndNotify is called.
        startTimer(deviceId, pollerKey, TimeUnit.SECONDS.toMillis(15), requestTimeOut)
        val repository = DataRepository(context, deviceId, keyConfirmationId)

        val poller =
            CoroutinePoller(repository, Dispatchers.IO)

        launch {
            // The job owns the callback, while the timer above calls it on timeout.
            KeyConfirmationPollingJob(poller, keyIds, deviceId, callback).start(this)
        }.also {
            pollers[pollerKey] = JobPoller(it, poller)
        }
    }

    fun stopPollingKeyConfirmation(
        deviceId: String,
        keyIds: List<String>
    ) {
        Logger.i("$deviceId - stopPollingKeyConfirmation started for $keyIds")
        // The key must be rebuilt exactly as in startPollingKeyConfirmation, from the same list in
        // the same order, or the running poller and timer are not found.
        val keyConfirmationId = keyIds.joinToString()
        val pollerKey = buildPollerKey(deviceId, keyConfirmationId, "poll_key_confirmation")
        // As in the other stop calls, removal and timer cancellation run whether or not a poller
        // was found.
        pollers[pollerKey]?.apply {
            cancel()
        }.also {
            pollers.remove(pollerKey)
            cancelTimer(pollerKey)
        }.also {
            Logger.i("$deviceId - stopPollingKeyConfirmation completed for $keyConfirmationId")
        }
    }
    //endregion Poll key confirmation


}
