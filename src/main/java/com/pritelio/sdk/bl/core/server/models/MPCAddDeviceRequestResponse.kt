package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Maps each requested algorithm name to the id of the key being added for it.
 */
@Keep
data class MPCAddDeviceRequestResponse(
    @SerializedName("status") val status: Map<String, String>?,
)
