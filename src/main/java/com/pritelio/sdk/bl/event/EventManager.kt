package com.pritelio.sdk.bl.event

import android.content.Context
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.events.PritelioEvent
import com.pritelio.sdk.events.PritelioEventHandler
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands the SDK's key and join-wallet events to the [PritelioEventHandler] the host registered
 * for the device. With no handler registered the event is only logged. The context parameters
 * keep the form the callers use; events are keyed by device id.
 */
object EventManager {
    private val eventHandlers = ConcurrentHashMap<String, PritelioEventHandler>()
    private val keyStatusListeners = ConcurrentHashMap<String, (PritelioEvent.KeyStatusEvent) -> Unit>()

    /**
     * One handler per device id; setting it again replaces the earlier one.
     */
    fun setEventHandler(deviceId: String, handler: PritelioEventHandler) {
        eventHandlers[deviceId] = handler
    }

    /**
     * Lets the SDK itself follow the device's key events (the register flow waits for READY).
     * Null removes the listener.
     */
    internal fun setKeyStatusListener(deviceId: String, listener: ((PritelioEvent.KeyStatusEvent) -> Unit)?) {
        if (listener == null) keyStatusListeners.remove(deviceId) else keyStatusListeners[deviceId] = listener
    }

    /**
     * One event per key.
     */
    fun sendKeyRequestedEvents(
        context: Context,
        addedKeysDetails: List<KeyDescriptor>,
        deviceId: String,
        currentStatus: KeyStatus,
        reason: PritelioError? = null,
    ) {
        addedKeysDetails.forEach { send(PritelioEvent.KeyStatusEvent(deviceId, it, currentStatus, reason)) }
    }

    /**
     * One event per algorithm, for keys whose ids are not known yet.
     */
    fun sendKeyRequestedEvents(
        context: Context,
        algorithms: Set<Algorithm>,
        deviceId: String,
        status: KeyStatus,
        error: PritelioError? = null,
    ) = sendKeyRequestedEvents(context, algorithms.map { KeyDescriptor(null, it) }, deviceId, status, error)

    /**
     * A single event that names no key.
     */
    fun sendKeyRequestedEvent(
        context: Context,
        deviceId: String,
        status: KeyStatus,
        error: PritelioError? = null,
    ) = send(PritelioEvent.KeyStatusEvent(deviceId, null, status, error))

    fun sendJoinWalletEvent(
        context: Context,
        deviceId: String,
        requestId: String,
        algorithms: Set<Algorithm>,
        status: JoinWalletStatus,
    ) = send(PritelioEvent.JoinWalletEvent(deviceId, requestId, algorithms, status))

    private fun send(event: PritelioEvent) {
        Logger.i("${event.deviceId} - event: $event")
        eventHandlers[event.deviceId]?.onEvent(event)
        if (event is PritelioEvent.KeyStatusEvent) keyStatusListeners[event.deviceId]?.invoke(event)
    }
}
