/*
 * Creates one service-call object for each backend operation and gives each of them this service
 * as an argument. It also owns sendRequest, the shared send path. That path wraps the caller's
 * continuation in a ServiceResultCallback and first offers the request to the client's
 * interceptors. Only when none of them is a test interceptor does it serialise the request with
 * Api.gson and pass the JSON to OutgoingMessagesManager under the device id. The resume helper
 * hands a response to a suspended caller only while its continuation is still active.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationBody
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.ReportEventBody
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequest
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequestBody
import com.pritelio.sdk.bl.logger.Logger

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Implements MobileBackendService by handing each call to its matching call class along
 * with the header provider and this service. Some call classes also get the client and the timeout
 * interceptor; the others get only the provider, the body and this.
 */
internal class ApiService(
    private val client: ApiClient,
    private val interceptor: TimeoutInterceptor,
    private val provider: HeaderProvider
) : MobileBackendService {
    override fun ackMPCMessage(body: MPCMessageRequestBody) =
        AckMpcMessageServiceCall(
            provider,
            body,
            this
        )

    override fun backupKeys(body: BackupKeyBody) =
        BackupKeysServiceCall(
            provider,
            body,
            this
        )

    /**
     * Only broadcasting takes a retry count, which is handed unchanged to BroadcastMPCMessageCall.
     */
    override fun broadcastMPCMessage(body: MPCBroadcastMessage, retries: Int) =
        BroadcastMPCMessageCall(
            provider,
            body,
            client,
            this,
            interceptor,
            retries
        )

    override fun enrollPlayer(body: PlayerBody) =
        EnrollPlayerCall(
            provider,
            body,
            client,
            this,
            interceptor
        )

    /**
     * This operation has no parameters, so its call gets only the provider and this service.
     */
    override fun enterRecoveryState() =
        EnterRecoveryStateCall(
            provider,
            this
        )

    override fun getAllKeys() =
        GetAllKeysServiceCall(
            provider,
            client,
            this,
            interceptor
        )

    override fun getBackup() =
        GetBackupServiceCall(
            provider,
            client,
            this,
            interceptor
        )

    override fun getCloudCosignerCertificate() =
        CloudCosignerCertificateCall(
            provider,
            client,
            this,
            interceptor
        )

    override fun getPlayerCertificate(playerId: String) =
        PlayerCertificateCall(
            provider,
            playerId,
            client,
            this,
            interceptor
        )

    override fun getServiceCertificates() =
        ServiceCertificatesCall(
            provider,
            client,
            this,
            interceptor
        )

    override fun pollAddDeviceMessage(body: MPCMessageRequestBody) =
        PollAddDeviceMessageCall(
            provider,
            body,
            client,
            this,
            interceptor
        )

    override fun pollKeyConfirmation(body: PollKeyConfirmationBody) =
        PollKeyConfirmationCall(
            provider,
            body,
            client,
            this,
            interceptor
        )

    override fun pollMPCMessage(body: MPCMessageRequestBody) =
        PollMPCMessageCall(
            provider,
            body,
            client,
            this,
            interceptor
        )

    override fun reportEvent(body: ReportEventBody) =
        ReportEventCall(
            provider,
            body,
            this
        )

    override fun requestAddDeviceSetup() =
        RequestAddDeviceSetupCall(
            provider,
            client,
            this,
            interceptor
        )

    override fun requestEndUserTakeover(body: TakeoverRequestBody) =
        EndUserTakeoverServiceCall(
            provider,
            body,
            client,
            this,
            interceptor
        )

    override fun requestMpcAddDevice(body: MPCAddDeviceRequestBody) =
        MpcAddDeviceServiceCall(
            provider,
            body,
            client,
            this,
            interceptor
        )

    override fun requestMpcSetup(body: MPCSetupRequestBody) =
        MpcSetupServiceCall(
            provider,
            body,
            client,
            this,
            interceptor
        )

    override fun requestProvisionAddDeviceSetup(body: ProvisionAddDeviceSetupRequestBody) =
        ProvisionAddDeviceSetupServiceCall(
            provider,
            body,
            this
        )

    override fun sendClientVersion(body: ClientVersionBody) =
        SendClientVersionServiceCall(
            provider,
            body,
            this
        )

    override fun sendMPCPublicKeys(body: BackupKeyBody) =
        SendMpcPublicKeysCall(
            provider,
            body,
            client,
            this,
            interceptor
        )

    override fun stopMpcKeySetup(body: StopMpcKeySetupBody) =
        StopMpcKeySetupCall(
            provider,
            body,
            this
        )

    /**
     * Unlike the other operations, this call is an anonymous ServiceCall defined here, and its
     * request goes through this class's own sendRequest.
     */
    override fun uploadLogs(body: UploadLogsRequestBody) = object : ServiceCall<SuccessResponse> {
        // The device id is read from the provider on every execute, and cont is handed to
        // sendRequest. The coroutine stays suspended until cont is resumed or the caller is
        // cancelled.
        override suspend fun execute(): Response<SuccessResponse> =
            suspendCancellableCoroutine { cont ->
                val deviceId = provider.deviceId()
                // The body is sent as the only entry of params, with an empty headers map.
                sendRequest(
                    UploadLogsRequest(
                        headers = hashMapOf(),
                        params = arrayListOf(body)
                    ),
                    deviceId,
                    cont
                )
            }
    }

    /**
     * Results reach cont only through the callbacks built here, never through a return value. The
     * deviceId tags the log lines and is passed to the interceptors and to
     * OutgoingMessagesManager.
     */
    fun sendRequest(
        request: Request,
        deviceId: String,
        cont: CancellableContinuation<Response<SuccessResponse>>
    ) {
        // This summary log runs for every request, upload_logs included. Only the detailed request
        // dumps below are skipped for log uploads.
        Logger.d { SendRequestLog(deviceId, request) }
        // One ServiceResultCallback, tagged with the request's method, is shared by the
        // interceptor path, the serialisation-failure path and the outgoing path.
        val callback = ServiceResultCallback(this, cont, interceptor, request.method)
        if (request.method != "upload_logs") {
            Logger.d { "$deviceId - handleOutgoingMessage request:$request" }
        }
        val responseCallback = SendRequestInterceptedResponseHandler(callback, deviceId)
        // Interceptors are called in order. The first one flagged isTestInterceptor ends the send,
        // and the strings returned by non-test interceptors before it are not used here.
        for (clientInterceptor in client.interceptors()) {
            val response: String? =
                clientInterceptor.intercept(deviceId, request, ResponseBodyCallback(callback))
            if (clientInterceptor.isTestInterceptor) {
                Logger.v { "Intercepted Api call ${request.method} and return response: $response" }
                // The intercepted string is treated as a server body with no error message, so a
                // canned JSON result reaches the callback with no network work. The return then
                // skips serialisation and OutgoingMessagesManager.
                responseCallback.invoke(response, null)
                return
            }
        }
        // If serialisation yields null, the callback gets null and nothing is sent.
        // callback.invoke returns Unit, so the return exits sendRequest.
        val requestJson: String = request.toJson(Api.gson) ?: return callback.invoke(null)
        // This is a substring test on the whole JSON. Any request whose JSON contains upload_logs
        // anywhere, for example inside a parameter value, also skips this log.
        if (!requestJson.contains("upload_logs")) {
            Logger.d {"$deviceId - handleOutgoingMessage requestJson:$requestJson"}
        }
        // The handler wraps the same callback with the device id and is given to
        // OutgoingMessagesManager together with the JSON.
        val outgoingCall = SendRequestOutgoingResponseHandler(callback, deviceId)
        OutgoingMessagesManager.execute(deviceId, requestJson, outgoingCall)
    }

    /**
     * isActive is false once the continuation has been resumed or cancelled. In that case a late
     * or second response is only logged, because resuming an already-resumed continuation throws
     * IllegalStateException.
     */
    fun <T> resume(cont: CancellableContinuation<in Response<T>>, response: Response<T>) {
        if (cont.isActive) {
            cont.resume(response)
        } else {
            Logger.w("Continuation is not active")
        }
    }
}
