/*
 * Sorts each server-reported key by two facts: whether the device's key storage reports it as
 * present, and whether the server marks it as confirmed. For each key it may send a key status
 * event and record the key in one of the caller's collections. The callback returns nothing.
 * Instead it changes signatureAlgorithmNameList and the four result sets passed to the
 * constructor, so the caller reads the outcome from those collections after the callback has run.
 * Keys whose algorithm name cannot be mapped are logged and otherwise ignored.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context

import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.OnboardingParameters
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus

data class KeyStorageCheckCallback(
    private val logPrefix : String,
    private val keysToVerify: HashSet<GetAllKeysResponse>,
    private val signatureAlgorithmNameList: ArrayList<String>,
    private val context: Context,
    private val deviceId: String,
    private val resendMPCKeySet : HashSet<String>,
    private val succeededToChangeKeyStatusSet: HashSet<Algorithm>,
    private val stopMPCKeySetupSet: HashSet<KeyDescriptor>,
    private val missingKeyOnDeviceSet: HashSet<String>
) : Function1<Map<String, Boolean>, Unit> {
    override fun invoke(keyStorageResult: Map<String, Boolean>) {
        processKeyStorageResult(keyStorageResult)
    }

    private fun processKeyStorageResult(keyStorageResult: Map<String, Boolean>) {
        Logger.i("$logPrefix contains keyStorageResult: $keyStorageResult")
        // Each key is handled on its own, so the iteration order of the set changes only the order
        // of the log lines and events.
        for (getAllKeysResponse in keysToVerify) {
            val sdkAlgorithm = SignatureAlgorithm.fromNameToSDKAlgorithm(getAllKeysResponse.algorithm)

            Logger.i("$logPrefix keyId: ${getAllKeysResponse.keyId}, algorithm: ${getAllKeysResponse.algorithm}, confirmed: ${getAllKeysResponse.confirmed}, sdkAlgorithm: $sdkAlgorithm")

            val keyDetails = arrayListOf(KeyDescriptor(getAllKeysResponse.keyId, sdkAlgorithm))

            // An algorithm name that fromNameToSDKAlgorithm cannot map gives null. Such a key
            // sends no event, joins no set and keeps its name in signatureAlgorithmNameList.
            if (sdkAlgorithm != null) {
                // Only an exact true counts as present. A key id missing from keyStorageResult is
                // treated the same as false and takes the absent branch.
                if (keyStorageResult[getAllKeysResponse.keyId] == true) {
                    Logger.i("$logPrefix key ${getAllKeysResponse.keyId} exists on device. Removing it from signatureAlgorithmNameList")
                    // ArrayList.remove takes out only the first matching name. If two present keys
                    // share an algorithm name, each one removes one occurrence.
                    signatureAlgorithmNameList.remove(getAllKeysResponse.algorithm)

                    // Only false selects the unconfirmed branch, and every other value falls to
                    // else.
                    when (getAllKeysResponse.confirmed) {
                        false -> {
                            // A key that is present but unconfirmed turns off backup-pair reuse in
                            // the shared OnboardingParameters singleton. It is reported as
                            // SETUP_COMPLETE and queued in resendMPCKeySet.
                            OnboardingParameters.instance.allowToUseBackupPairFromMemory = false
                            EventManager.sendKeyRequestedEvents(
                                context,
                                addedKeysDetails = keyDetails,
                                deviceId = deviceId,
                                currentStatus = KeyStatus.SETUP_COMPLETE
                            )

                            resendMPCKeySet.add(getAllKeysResponse.keyId)
                        }

                        else -> {
                            EventManager.sendKeyRequestedEvents(
                                context,
                                addedKeysDetails = keyDetails,
                                deviceId = deviceId,
                                currentStatus = KeyStatus.READY
                            )

                            succeededToChangeKeyStatusSet.add(sdkAlgorithm)
                        }
                    }
                } else {
                    // For a key absent from the device, an unconfirmed key is only added to
                    // stopMPCKeySetupSet, with no event and no change to the name list.
                    when (getAllKeysResponse.confirmed) {
                        false -> {
                            stopMPCKeySetupSet.add(KeyDescriptor(getAllKeysResponse.keyId, sdkAlgorithm))
                        }

                        else -> {
                            Logger.e("$logPrefix key ${getAllKeysResponse.keyId} is confirmed but missing on the device. Removing it from signatureAlgorithmNameList")
                            // A confirmed key missing from the device also loses its algorithm
                            // name here. The names left in the list are those of unconfirmed
                            // missing keys and unmapped keys, plus names that were never reported.
                            signatureAlgorithmNameList.remove(getAllKeysResponse.algorithm)
                            EventManager.sendKeyRequestedEvents(
                                context,
                                addedKeysDetails = keyDetails,
                                deviceId = deviceId,
                                currentStatus = KeyStatus.ERROR,
                                reason = PritelioError.MissingKeyOnDevice
                            )

                            missingKeyOnDeviceSet.add(getAllKeysResponse.keyId)
                        }
                    }
                }
            }
        }
    }
}
