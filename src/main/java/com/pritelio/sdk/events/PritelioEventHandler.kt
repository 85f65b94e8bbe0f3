package com.pritelio.sdk.events

import androidx.annotation.Keep

/**
 * Receives the SDK's events for one device; register it with EventManager.setEventHandler.
 */
@Keep
fun interface PritelioEventHandler {
    fun onEvent(event: PritelioEvent)
}
