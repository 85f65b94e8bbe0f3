/*
 * Each method builds one request through Api.with for this device's storage and suspends until
 * execute returns a Response. The ack and both message polls send the same fixed id on every call.
 * pollKeyConfirmation ignores id and sends the list it is given.
 */
package com.pritelio.sdk.bl.core.server.polling

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.core.storage.StorageManager

/**
 * The backend calls that polling repeats for one device. [id] names the polled flow: the MPC
 * flow id, the add-device request id, or the joined key ids.
 */
class DataRepository(context: Context, deviceId: String, private val id: String) {
    /**
     * The device's StorageManager is looked up once, when the repository is built, and every call
     * below reuses it.
     */
    private val storageManager = StorageManager[context, deviceId]

    suspend fun pollMPCMessage(): Response<MPCMessage> =
        Api.with(storageManager).pollMPCMessage(MPCMessageRequestBody(id)).execute()

    suspend fun pollAddDeviceMessage(): Response<AddDeviceSetupMessage> =
        Api.with(storageManager).pollAddDeviceMessage(MPCMessageRequestBody(id)).execute()

    /**
     * The key ids come from the argument, not from id, so one repository can poll any set of keys.
     */
    suspend fun pollKeyConfirmation(keyIds: List<String>): Response<List<GetAllKeysResponse>> =
        Api.with(storageManager).pollKeyConfirmation(PollKeyConfirmationBody(keyIds)).execute()

    suspend fun ackMPCMessage(): Response<SuccessResponse> =
        Api.with(storageManager).ackMPCMessage(MPCMessageRequestBody(id)).execute()
}
