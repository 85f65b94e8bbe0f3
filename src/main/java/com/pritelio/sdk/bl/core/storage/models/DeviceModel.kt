package com.pritelio.sdk.bl.core.storage.models

/** The device as an MPC player. */
object DeviceModel {
    /** A device takes part in the MPC rounds (and is enrolled as a player) under its device id. */
    fun getPlayerId(deviceId: String): String = deviceId
}
