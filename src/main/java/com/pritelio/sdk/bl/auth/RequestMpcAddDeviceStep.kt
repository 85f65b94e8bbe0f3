/*
 * Auth step that waits for the server's add-device setup message and, once a valid one arrives,
 * starts joining an existing wallet. execute only registers a polling listener for the stored
 * request id, and the work happens later when that listener's next or error fires.
 * handleAddDeviceMessage validates the message, stores its algorithms and reports progress events,
 * then requestMpcAddDevice runs the join coroutine. Every failure path goes through
 * finishAddDevice, which stops polling, emits key-requested events and aborts the auth run.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.pritelio.sdk.adddevice.JoinWalletManager
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.polling.PollingListener
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus
import kotlinx.coroutines.runBlocking

internal class RequestMpcAddDeviceStep : AuthStep {
    override val name: String = "requestMpcAddDevice"

    /**
     * A missing field or a wrong status ends the step with InvalidAddDeviceSetupData. An exception
     * thrown while handling a valid message ends it with FailedToJoinWallet.
     */
    fun handleAddDeviceMessage(
        addDeviceSetupMessage: AddDeviceSetupMessage?,
        storageManager: StorageManager,
        requestId: String,
        auth: AuthStepCompletion,
    ) {
        val deviceId = storageManager.deviceId
        val context = storageManager.context
        // A null poll result is treated as the wait running out, so the events carry TIMEOUT
        // status rather than the default ERROR.
        if (addDeviceSetupMessage == null) {
            Logger.e("$deviceId - failed poll_add_device_msg, message is empty")
            finishAddDevice(storageManager, requestId, KeyStatus.TIMEOUT, PritelioError.JoinWalletTimeout, auth)
        } else {
            try {
                Logger.i("$deviceId - finished poll_add_device_msg. message: $addDeviceSetupMessage")
                // Polling stops on the first non-null message, before validation, so an invalid
                // message ends the wait instead of letting a later one be tried.
                stopAddDevicePolling(storageManager, requestId)
                val algorithms = addDeviceSetupMessage.algorithms
                val srcDevice = addDeviceSetupMessage.srcDevice
                val status = addDeviceSetupMessage.status

                if (algorithms.isNullOrEmpty()) {
                    Logger.e("$deviceId - failed poll_add_device_msg, message is invalid, missing algorithms")
                    finishAddDevice(storageManager, requestId, error = PritelioError.InvalidAddDeviceSetupData, auth = auth)
                } else if (srcDevice.isNullOrEmpty()) {
                    Logger.e("$deviceId - failed poll_add_device_msg, message is invalid, missing srcDevice")
                    finishAddDevice(storageManager, requestId, error = PritelioError.InvalidAddDeviceSetupData, auth = auth)
                } else if (status != AddDeviceSetupStatus.PROVISIONER_FOUND) {
                    Logger.e("$deviceId - failed poll_add_device_msg, message is invalid, status: $status. Expected to get PROVISIONER_FOUND status")
                    finishAddDevice(storageManager, requestId, error = PritelioError.InvalidAddDeviceSetupData, auth = auth)
                } else {
                    Logger.i("Setting algorithms: $algorithms")
                    val algorithmsSet = HashSet<Algorithm>()
                    // Unknown names are reported one by one and skipped rather than failing the
                    // step. For example, three names with one unknown give a set of two and one
                    // error event.
                    for (algorithmName in algorithms) {
                        val algorithm = SignatureAlgorithm.fromNameToSDKAlgorithm(algorithmName)
                        if (algorithm != null) {
                            algorithmsSet.add(algorithm)
                        } else {
                            Logger.e("$deviceId - got invalid algorithm $algorithmName")
                            EventManager.sendKeyRequestedEvent(context, deviceId, status = KeyStatus.ERROR, error = PritelioError.UnknownAlgorithm)
                        }
                    }
                    // The step fails here only when every name was unknown.
                    if (algorithmsSet.isEmpty()) {
                        Logger.e("$deviceId - got empty algorithm set")
                        finishAddDevice(storageManager, requestId, error = PritelioError.FailedToJoinWallet, auth = auth)
                    } else {
                        storageManager.algorithms.set(algorithmsSet)
                        EventManager.sendJoinWalletEvent(
                            context,
                            storageManager.deviceId,
                            requestId,
                            algorithmsSet,
                            JoinWalletStatus.PROVISIONER_FOUND
                        )
                        JoinWalletManager.onProvisionerFound(deviceId)
                        // The raw name list is passed on, not the filtered set, and
                        // requestMpcAddDevice filters it again itself.
                        requestMpcAddDevice(storageManager, algorithms, requestId, srcDevice, deviceId, auth)
                    }
                }
            } catch (e: Throwable) {
                Logger.e("$deviceId - failed to AddDevice", e)
                finishAddDevice(storageManager, requestId, error = PritelioError.FailedToJoinWallet, auth = auth)
            }
        }
    }

    fun requestMpcAddDevice(
        storageManager: StorageManager,
        algorithms: ArrayList<String>,
        requestId: String,
        srcDevice: String,
        deviceId: String,
        auth: AuthStepCompletion,
    ) {
        // Unknown names are dropped again here, so INITIATED events go only to recognised
        // algorithms.
        val requestedAlgorithms = algorithms.mapNotNull { SignatureAlgorithm.fromNameToSDKAlgorithm(it) }.toSet()
        EventManager.sendKeyRequestedEvents(
            storageManager.context,
            requestedAlgorithms,
            deviceId,
            status = KeyStatus.INITIATED,
        )
        // runBlocking holds the thread that delivered the polling result until the join coroutine
        // returns.
        runBlocking {
            joinWalletCoroutine(storageManager, algorithms, auth, deviceId, requestId, srcDevice, this@RequestMpcAddDeviceStep)
        }
    }

    fun stopAddDevicePolling(
        storageManager: StorageManager,
        requestId: String,
    ) = PollingMessagesManager.stopPollingAddDeviceMessages(storageManager.deviceId, requestId)

    /**
     * This is the shared failure exit. status and error default to ERROR and FailedToJoinWallet,
     * and requestId defaults to the stored add-device request id.
     */
    fun finishAddDevice(
        storageManager: StorageManager,
        requestId: String? = storageManager.addDeviceRequestId.valueOrDefault(),
        status: KeyStatus = KeyStatus.ERROR,
        error: PritelioError = PritelioError.FailedToJoinWallet,
        auth: AuthStepCompletion,
    ) {
        val context = storageManager.context
        val deviceId = storageManager.deviceId
        Logger.i("$deviceId - error on $name. requestId: $requestId, error: $error")
        if (requestId != null) {
            stopAddDevicePolling(storageManager, requestId)
        }
        val storedAlgorithms: Set<Algorithm> = storageManager.algorithms.valueOrDefault()
        // With no algorithms stored yet, a single device-level event is sent. Otherwise one event
        // goes out per stored algorithm; for example, two stored algorithms give two events with
        // the same status and error.
        if (storedAlgorithms.isEmpty()) {
            EventManager.sendKeyRequestedEvent(
                context,
                deviceId,
                status = status,
                error = error,
            )
        } else {
            EventManager.sendKeyRequestedEvents(
                context,
                storedAlgorithms,
                deviceId,
                status,
                error,
            )
        }
        // abort runs with sendEvent left at its default of true.
        auth.abort()
    }

    /**
     * Bridges polling results back into this step, carrying the device, storage, request id and
     * auth needed to finish it.
     */
    class AddDeviceSetupMessageCallback(
        private val deviceId: String,
        private val requestMpcAddDeviceStep: RequestMpcAddDeviceStep,
        private val storageManager: StorageManager,
        private val requestId: String,
        private val auth: AuthStepCompletion
    ): PollingListener<AddDeviceSetupMessage?> {

        override fun next(value: AddDeviceSetupMessage?) {
            Logger.i("$deviceId - next() poll_add_device_msg result. while waiting for join wallet start..")
            requestMpcAddDeviceStep.handleAddDeviceMessage(value, storageManager, requestId, auth)
        }

        /**
         * Completion only logs, because the outcome is decided in next or error.
         */
        override fun complete() {
            Logger.i("$deviceId - completed poll_add_device_msg")
        }

        /**
         * A polling failure ends the step with the default ERROR status and FailedToJoinWallet.
         */
        override fun error(throwable: Throwable) {
            Logger.e("$deviceId - failed poll_add_device_msg", throwable)
            requestMpcAddDeviceStep.finishAddDevice(storageManager, requestId, auth = auth)
        }
    }

    /**
     * Returns as soon as the listener is registered. The step finishes later through the callback,
     * not when this method returns.
     */
    override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
        val deviceId = storageManager.deviceId
        try {
            val requestId = storageManager.addDeviceRequestId.valueOrDefault()
            // Without a stored request id there is nothing to poll, so the step fails straight
            // away.
            if (requestId.isEmpty()) {
                finishAddDevice(storageManager, auth = auth)
            } else {
                PollingMessagesManager.listenForAddDeviceMessages(
                    storageManager.context,
                    deviceId,
                    requestId,
                    AddDeviceSetupMessageCallback(deviceId, this, storageManager, requestId, auth)
                )
            }
        } catch (e: Throwable) {
            Logger.e(e, "$deviceId - error on $name")
            finishAddDevice(storageManager, auth = auth)
        }
    }

    /**
     * The step counts as done only while the requestedMpcAddDevice flag is set, and undoStep
     * clears that flag.
     */
    override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
        return storageManager.requestedMpcAddDevice.value()
    }

    override fun undoStep(context: Context, storageManager: StorageManager) {
        storageManager.requestedMpcAddDevice.remove()
    }
}
