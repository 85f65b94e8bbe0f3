package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.core.storage.StorageManager

/**
 * Requests the MPC keys of the wallet being joined (see [RequestMpcAddDevice]).
 */
internal suspend fun joinWalletCoroutine(
    storageManager: StorageManager,
    algorithms: ArrayList<String>,
    auth: AuthStepCompletion,
    deviceId: String,
    requestId: String,
    srcDevice: String,
    step: RequestMpcAddDeviceStep,
) = RequestMpcAddDevice(storageManager, algorithms, auth, deviceId, requestId, srcDevice, step)()
