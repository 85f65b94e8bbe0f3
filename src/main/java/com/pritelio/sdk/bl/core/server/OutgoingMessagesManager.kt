package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.messages.PritelioMessageHandler

/**
 * Hands each request's JSON to the [PritelioMessageHandler] the host registered for the device.
 */
object OutgoingMessagesManager {
    private val messageHandlers: HashMap<String, PritelioMessageHandler> = HashMap()

    /**
     * One handler per device id; setting it again replaces the earlier one.
     */
    fun setMessageHandler(deviceId: String, messageHandler: PritelioMessageHandler) {
        messageHandlers[deviceId] = messageHandler
    }

    /**
     * A reply reaches [callback] as (body, null), a failure as (null, message).
     */
    fun execute(deviceId: String, json: String, callback: (responseBody: String?, errorMessage: String?) -> Unit) {
        val handler = messageHandlers[deviceId]
        if (handler == null) {
            callback(null, "No message handler registered for device $deviceId")
        } else {
            handler.handleOutgoingMessage(json, { callback(it, null) }, { callback(null, it) })
        }
    }
}
