/*
 * Runs the key-storage presence check on the IO dispatcher, with a KeyStorageCheckCallback bound
 * to the caller's own collections. The results therefore arrive by changes to those collections,
 * not through the return value.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class VerifyExistingKeysCoroutine(
    private val storageManager: StorageManager,
    private val keyIdsToVerify: HashSet<String>,
    private val logPrefix : String,
    private val keysToVerify: HashSet<GetAllKeysResponse>,
    private val signatureAlgorithmNameList: ArrayList<String>,
    private val context: Context,
    private val deviceId: String,
    private val resendMPCKeySet : HashSet<String>,
    private val succeededToChangeKeyStatusSet: HashSet<Algorithm>,
    private val stopMPCKeySetupSet: HashSet<KeyDescriptor>,
    private val missingKeyOnDeviceSet: HashSet<String>
) {
    suspend fun verify() = withContext(Dispatchers.IO) {
        // If keyStorage is null, nothing is checked, the callback never runs and verify returns
        // null. A key in keysToVerify whose id is missing from keyIdsToVerify has no entry in the
        // result map, so the callback treats it as absent.
        storageManager.keyStorage?.contains(
            keyIdsToVerify,
            KeyStorageCheckCallback(logPrefix, keysToVerify, signatureAlgorithmNameList,context,deviceId,resendMPCKeySet,succeededToChangeKeyStatusSet,stopMPCKeySetupSet,missingKeyOnDeviceSet)
        )
    }
}
