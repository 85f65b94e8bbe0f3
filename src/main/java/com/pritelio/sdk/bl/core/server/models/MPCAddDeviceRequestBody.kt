package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Asks for the keys of [algorithms] to be added to this device from [srcDevice].
 */
@Keep
data class MPCAddDeviceRequestBody(
    @SerializedName("algorithms") val algorithms: ArrayList<String>,
    @SerializedName("requestId") val requestId: String,
    @SerializedName("srcDevice") val srcDevice: String,
)
