package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * One key the backend holds for the device: its id, its algorithm name, and whether the backend
 * has confirmed it.
 */
@Keep
data class GetAllKeysResponse(
    @SerializedName("keyId") val keyId: String,
    @SerializedName("algorithm") val algorithm: String,
    @SerializedName("confirmed") val confirmed: Boolean,
)
