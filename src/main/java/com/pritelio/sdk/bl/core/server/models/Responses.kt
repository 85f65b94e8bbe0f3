package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.ErrorCodes
import com.google.gson.annotations.SerializedName

@Keep
data class ErrorResponse(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null
) {
    fun isInvalidPhysicalDeviceId(): Boolean = code == ErrorCodes.UNEXPECTED_PHYSICAL_DEVICE_ID

    fun isIncompleteDeviceSetup(): Boolean = code == ErrorCodes.INCOMPLETE_DEVICE_SETUP
}

@Keep
data class SuccessResponse(
    @SerializedName("success")
    val success: Boolean? = null
)

@Keep
data class BroadcastMPCMessageResponse(
    @SerializedName("success")
    val success: Boolean? = null
)

@Keep
data class SendMPCPublicKeysResponse(
    @SerializedName("success")
    val success: Boolean? = null
)

/**
 * The service certificates by service name.
 */
@Keep
data class CertificatesResponse(
    @SerializedName("certificates")
    val certificates: Map<String, String>? = null
)

@Keep
data class CloudCosignerCertificateResponse(
    @SerializedName("certificate")
    val certificate: String? = null
)

/**
 * The certificate issued for the enrolled player.
 */
@Keep
data class EnrollPlayerResponse(
    @SerializedName("certificate")
    val certificate: String? = null
)

/**
 * Names the passphrase that the backed-up keys are protected with.
 */
@Keep
data class GetBackupResponse(
    @SerializedName("passphraseId")
    val passphraseId: String? = null
)

/**
 * The id of the setup flow whose MPC messages are then polled, and the key id requested for each
 * algorithm name.
 */
@Keep
data class MPCSetupRequestResponse(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("status")
    val status: Map<String, String>? = null
)

@Keep
data class RequestAddDeviceSetupResponse(
    @SerializedName("requestId")
    val requestId: String? = null
)

/**
 * The id of the takeover flow whose MPC message is then polled.
 */
@Keep
data class TakeoverResponse(
    @SerializedName("id")
    val id: String? = null
)
