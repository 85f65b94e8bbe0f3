/*
 * Runs one step of a device-join flow: it asks the server to add this device to an MPC key setup
 * for the given algorithms, then reports the result. Before any request, Auth.handleExistingKeys
 * decides from the stored requestedMpcAddDevice flag whether the request is needed. A successful
 * reply becomes key-requested events plus a set flag and auth.finishStep(). Every failure path
 * ends in step.finishAddDevice with an error.
 */
package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds everything one attempt needs; each invoke() sends at most one request with the same
 * algorithms, requestId and srcDevice.
 */
internal class RequestMpcAddDevice(
    private val storageManager: StorageManager,
    private val algorithms: ArrayList<String>,
    private val auth: AuthStepCompletion,
    private val deviceId: String,
    private val requestId: String,
    private val srcDevice: String,
    private val step: RequestMpcAddDeviceStep
) {

    suspend operator fun invoke() {
        // The server call below uses a blocking execute(), so the whole step runs on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            try {
                // If keys already exist or there is no need to request keys, we skip the step
                val requestedAddDevice = storageManager.requestedMpcAddDevice
                // When this returns false, this method itself calls neither auth.finishStep() nor
                // step.finishAddDevice.
                if (!Auth.handleExistingKeys(
                        storageManager,
                        algorithms,
                        auth,
                        requestedAddDevice
                    )
                ) {
                    //no need to request keys
                    Logger.i("$deviceId - finished requestMpcAddDevice step, no need to requestMpcAddDevice since keys already exists")
                    return@withContext
                }

                val body = MPCAddDeviceRequestBody(
                    algorithms,
                    requestId,
                    srcDevice
                )
                // A thrown network or parsing error is not handled here; it falls through to the
                // catch block and is reported as FailedToJoinWallet.
                val response = Api.with(storageManager).requestMpcAddDevice(body).execute()
                val keyIdsByAlgorithm = response.body()?.status
                // An HTTP success alone is not enough. A 200 reply with a null or empty status map
                // counts as a failure and leads to FailedToRequestKey.
                val isSuccessful =
                    response.isSuccessful && (keyIdsByAlgorithm != null && keyIdsByAlgorithm.isNotEmpty())
                Logger.i("${storageManager.deviceId} - requestMpcAddDevice isSuccessful: $isSuccessful, requestId: $requestId")
                if (isSuccessful) {
                    Logger.i("$deviceId - finished requestMpcAddDevice")

                    val succeededToRequestMpcAddDeviceList = arrayListOf<KeyDescriptor>()
                    // Each status entry maps an algorithm name to a key id. Names that
                    // fromNameToSDKAlgorithm cannot resolve are dropped without any log.
                    keyIdsByAlgorithm?.forEach { (key, value) ->
                        val algorithm = SignatureAlgorithm.fromNameToSDKAlgorithm(key)
                        if (algorithm != null)
                            succeededToRequestMpcAddDeviceList.add(KeyDescriptor(value, algorithm))
                    }

                    // This branch is reached when the server answered with entries but none of
                    // their algorithm names was recognised.
                    if (succeededToRequestMpcAddDeviceList.isEmpty()) {
                        Logger.e("$deviceId - failed to requestMpcAddDevice, succeededToRequestMpcAddDeviceList is empty")
                        step.finishAddDevice(
                            storageManager = storageManager,
                            requestId = requestId,
                            error = PritelioError.FailedToJoinWallet,
                            auth = auth
                        )
                    } else {
                        EventManager.sendKeyRequestedEvents(
                            context = storageManager.context,
                            addedKeysDetails = succeededToRequestMpcAddDeviceList,
                            deviceId = storageManager.deviceId,
                            currentStatus = KeyStatus.REQUESTED_SETUP
                        )
                        // The flag is set before finishStep, so a later run that passes it to
                        // handleExistingKeys sees that the request was already made.
                        requestedAddDevice.set(true)
                        auth.finishStep()
                    }
                } else {
                    Logger.e("$deviceId - failed to requestMpcAddDevice")
                    step.finishAddDevice(
                        storageManager = storageManager,
                        requestId = requestId,
                        error = PritelioError.FailedToRequestKey,
                        auth = auth
                    )
                }
            } catch (e: Throwable) {
                Logger.e("$deviceId - failed to requestMpcAddDevice", e)
                // Any Throwable in the step, including one from the event or storage calls, ends
                // the step with this error.
                step.finishAddDevice(
                    storageManager = storageManager,
                    requestId = requestId,
                    error = PritelioError.FailedToJoinWallet,
                    auth = auth
                )
            }
        }
    }
}
