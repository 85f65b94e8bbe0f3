/*
 * Internal interface declaring the backend operations: key listing and setup, MPC message polling,
 * acknowledgement and broadcast, backups, the add-device flow, certificates, takeover, logs and
 * events. Each method returns a ServiceCall typed by the response model it expects, and models
 * come from the server.models package except the two MPC message types. Most calls take one
 * request-body object, while getAllKeys, enterRecoveryState, getBackup, requestAddDeviceSetup, the
 * certificate getters and getPlayerCertificate's id parameter are the exceptions.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.server.models.CloudCosignerCertificateResponse
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.GetBackupResponse
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestResponse
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestResponse
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationBody
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.ReportEventBody
import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse
import com.pritelio.sdk.bl.core.server.models.SendMPCPublicKeysResponse
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.server.models.TakeoverResponse
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequestBody

internal interface MobileBackendService {
    /**
     * Yields a concrete ArrayList of key entries, while pollKeyConfirmation yields the same
     * element type as a plain List.
     */
    fun getAllKeys(): ServiceCall<ArrayList<GetAllKeysResponse>>
    fun enterRecoveryState(): ServiceCall<SuccessResponse>
    fun requestMpcSetup(body: MPCSetupRequestBody): ServiceCall<MPCSetupRequestResponse>
    /**
     * Shares BackupKeyBody with backupKeys, but the two calls return different response types.
     */
    fun sendMPCPublicKeys(body: BackupKeyBody): ServiceCall<SendMPCPublicKeysResponse>
    fun pollKeyConfirmation(body: PollKeyConfirmationBody): ServiceCall<List<GetAllKeysResponse>>
    fun sendClientVersion(body: ClientVersionBody): ServiceCall<SuccessResponse>
    fun uploadLogs(body: UploadLogsRequestBody): ServiceCall<SuccessResponse>
    /**
     * Callers that omit retries pass 0. Kotlin lets only this declaration set the default, so
     * implementations inherit it and cannot change it.
     */
    fun broadcastMPCMessage(body: MPCBroadcastMessage, retries: Int = 0): ServiceCall<BroadcastMPCMessageResponse>
    fun reportEvent(body: ReportEventBody): ServiceCall<SuccessResponse>
    fun enrollPlayer(body: PlayerBody): ServiceCall<EnrollPlayerResponse>
    /**
     * Takes only the player id and yields the certificate as a plain String rather than a model.
     */
    fun getPlayerCertificate(playerId: String): ServiceCall<String>
    fun getCloudCosignerCertificate(): ServiceCall<CloudCosignerCertificateResponse>
    /**
     * pollMPCMessage, ackMPCMessage and pollAddDeviceMessage all take the same
     * MPCMessageRequestBody.
     */
    fun pollMPCMessage(body: MPCMessageRequestBody): ServiceCall<MPCMessage>
    fun ackMPCMessage(body: MPCMessageRequestBody): ServiceCall<SuccessResponse>
    fun backupKeys(body: BackupKeyBody): ServiceCall<SuccessResponse>
    fun getBackup(): ServiceCall<GetBackupResponse>
    fun stopMpcKeySetup(body: StopMpcKeySetupBody): ServiceCall<SuccessResponse>
    fun requestProvisionAddDeviceSetup(body: ProvisionAddDeviceSetupRequestBody): ServiceCall<SuccessResponse>
    /**
     * The only add-device call that sends no body.
     */
    fun requestAddDeviceSetup(): ServiceCall<RequestAddDeviceSetupResponse>
    fun pollAddDeviceMessage(body: MPCMessageRequestBody): ServiceCall<AddDeviceSetupMessage>
    fun requestMpcAddDevice(body: MPCAddDeviceRequestBody): ServiceCall<MPCAddDeviceRequestResponse>
    fun getServiceCertificates(): ServiceCall<CertificatesResponse>
    fun requestEndUserTakeover(body: TakeoverRequestBody): ServiceCall<TakeoverResponse>
}
