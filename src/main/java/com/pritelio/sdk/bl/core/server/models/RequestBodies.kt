package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Names an MPC flow (poll, ack) or an add-device request (poll_add_device_msg) by its id.
 */
@Keep
data class MPCMessageRequestBody(
    @SerializedName("id")
    val id: String
)

@Keep
data class PollKeyConfirmationBody(
    @SerializedName("keyIds")
    val keyIds: List<String>
)

/**
 * A key's public part, as sent by send_mpc_public_keys and backup_keys.
 */
@Keep
data class BackupKeyBody(
    @SerializedName("keyId")
    val keyId: String,
    @SerializedName("algorithm")
    val algorithm: String,
    @SerializedName("publicKey")
    val publicKey: String
)

/**
 * The player's certificate signing request.
 */
@Keep
data class PlayerBody(
    @SerializedName("csrRequest")
    val csrRequest: String
)

@Keep
data class MPCSetupRequestBody(
    @SerializedName("algorithms")
    val algorithms: List<String>
)

@Keep
data class ClientVersionBody(
    @SerializedName("version")
    val version: String
)

@Keep
data class ReportEventBody(
    @SerializedName("event")
    val event: String
)

@Keep
data class StopMpcKeySetupBody(
    @SerializedName("keyIds")
    val keyIds: List<String>
)

@Keep
data class ProvisionAddDeviceSetupRequestBody(
    @SerializedName("requestId")
    val requestId: String
)

/**
 * The takeover public key the cloud player shares are encrypted to.
 */
@Keep
data class TakeoverRequestBody(
    @SerializedName("publicKey")
    val publicKey: String
)

@Keep
data class UploadLogsRequestBody(
    @SerializedName("logs")
    val logs: String
)

@Keep
data class ServiceNames(
    @SerializedName("services")
    val services: List<String>
)
