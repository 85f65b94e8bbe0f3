package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.pritelio.sdk.adddevice.AddDeviceSetupStatus

/**
 * The polled answer to an add-device request: the algorithm names to join, the device that
 * provisions them, and the setup status.
 */
@Keep
data class AddDeviceSetupMessage(
    @SerializedName("id") val id: String?,
    @SerializedName("algorithms") val algorithms: ArrayList<String>?,
    @SerializedName("srcDevice") val srcDevice: String?,
    @SerializedName("status") val status: AddDeviceSetupStatus?,
)
