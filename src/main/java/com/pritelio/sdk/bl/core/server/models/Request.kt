/*
 * Request is the abstract base for every backend call. It holds a fixed method name, its own
 * header map and an optional params list. Each subclass below fixes the method string and the
 * element type of params. A subclass that takes no params leaves the field null, and Gson leaves
 * out null fields unless the Gson passed to toJson is set to serialize nulls. toJson turns any
 * failure during serialization into null instead of throwing.
 */
package com.pritelio.sdk.bl.core.server.models

import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * One backend call as sent to the host's message handler:
 * `{"method": "...", "headers": {...}, "params": [...]}`. Interceptors may add headers before it
 * is serialized.
 */
abstract class Request(
    @SerializedName("method")
    val method: String,
    headers: Map<String, Any?>,
    @SerializedName("params")
    val params: List<Any?>? = null
) {
    /**
     * The HashMap constructor copies the caller's map, so headers added here later do not change
     * the map that was passed in.
     */
    @SerializedName("headers")
    val headers: HashMap<String, Any?> = HashMap(headers)

    /**
     * @return the JSON text of this request, or null when it cannot be serialized
     */
    fun toJson(gson: Gson): String? = runCatching { gson.toJson(this) }.getOrNull()

    /**
     * Headers and params are printed in full, so anything they hold appears wherever this string
     * is logged.
     */
    override fun toString(): String = "Request(method=$method, headers=$headers, params=$params)"
}

/**
 * Acknowledges the MPC flow named by the id in its body.
 */
class AckMPCMessageRequest(headers: Map<String, Any?>, params: List<MPCMessageRequestBody>) :
    Request("ack_mpc_msg", headers, params)

/**
 * Sends no params, only the method and headers.
 */
class AddDeviceSetupRequest(headers: Map<String, Any?>) : Request("request_add_device_setup", headers)

/**
 * Takes the same BackupKeyBody as SendMPCPublicKeysRequest; only the method string differs.
 */
class BackupKeysRequest(headers: Map<String, Any?>, params: List<BackupKeyBody>) :
    Request("backup_keys", headers, params)

class BroadcastMPCMessageRequest(headers: Map<String, Any?>, params: List<MPCBroadcastMessage>) :
    Request("broadcast_mpc_msg", headers, params)

class EnrollPlayerRequest(headers: Map<String, Any?>, params: List<PlayerBody>) :
    Request("enroll_player", headers, params)

class EnterRecoveryState(headers: Map<String, Any?>) : Request("enter_recovery_state", headers)

class GetAllKeysRequest(headers: Map<String, Any?>) : Request("get_all_keys", headers)

class GetBackupRequest(headers: Map<String, Any?>) : Request("get_backup", headers)

class GetCloudCosignerCertificateRequest(headers: Map<String, Any?>) :
    Request("get_cloud_cosigner_certificate", headers)

/**
 * params holds the player id whose certificate is asked for.
 */
class GetPlayerCertificateRequest(headers: Map<String, Any?>, params: List<String>) :
    Request("get_player_certificate", headers, params)

class GetServicesCertificatesRequest(headers: Map<String, Any?>, params: List<ServiceNames>) :
    Request("get_services_certificates", headers, params)

class MPCAddDeviceRequest(headers: Map<String, Any?>, params: List<MPCAddDeviceRequestBody>) :
    Request("request_mpc_add_device", headers, params)

class MPCSetupRequest(headers: Map<String, Any?>, params: List<MPCSetupRequestBody>) :
    Request("request_mpc_setup", headers, params)

/**
 * Uses the same id body as the ack and poll_mpc_msg requests, but here the id is an add-device
 * request id.
 */
class PollAddDeviceMessageRequest(headers: Map<String, Any?>, params: List<MPCMessageRequestBody>) :
    Request("poll_add_device_msg", headers, params)

/**
 * The body lists the key ids whose confirmation is asked for.
 */
class PollKeyConfirmationRequest(headers: Map<String, Any?>, params: List<PollKeyConfirmationBody>) :
    Request("poll_key_confirmation", headers, params)

class PollMPCMessageRequest(headers: Map<String, Any?>, params: List<MPCMessageRequestBody>) :
    Request("poll_mpc_msg", headers, params)

class ProvisionAddDeviceSetupRequest(headers: Map<String, Any?>, params: List<ProvisionAddDeviceSetupRequestBody>) :
    Request("request_provision_add_device_setup", headers, params)

class ReportEventRequest(headers: Map<String, Any?>, params: List<ReportEventBody>) :
    Request("report_event", headers, params)

class SendClientVersionRequest(headers: Map<String, Any?>, params: List<ClientVersionBody>) :
    Request("send_client_version", headers, params)

/**
 * Sends a key's public part so the backend can confirm the key.
 */
class SendMPCPublicKeysRequest(headers: Map<String, Any?>, params: List<BackupKeyBody>) :
    Request("send_mpc_public_keys", headers, params)

/**
 * Names the key ids whose setup is to be stopped.
 */
class StopMpcKeySetupRequest(headers: Map<String, Any?>, params: List<StopMpcKeySetupBody>) :
    Request("stop_mpc_key_setup", headers, params)

/**
 * The body carries the takeover public key.
 */
class TakeoverRequest(headers: Map<String, Any?>, params: List<TakeoverRequestBody>) :
    Request("request_end_user_takeover", headers, params)

class UploadLogsRequest(headers: Map<String, Any?>, params: List<UploadLogsRequestBody>) :
    Request("upload_logs", headers, params)
