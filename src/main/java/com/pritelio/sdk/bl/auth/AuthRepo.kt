/*
 * Starts or resumes device authentication by choosing an ordered step list, wrapping it in an Auth
 * over the device's StorageManager and calling authenticate. register first prepares state: it
 * resets a known device, sets up the environment, status and recovery mode, records the device id
 * and stores the algorithms. The resume methods reuse what storage already holds. Each call
 * replaces currentAuth.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.pritelio.sdk.DeviceStatus
import com.pritelio.sdk.Status
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.environment.EnvironmentProvider
import com.pritelio.sdk.bl.core.storage.RecoveryMode
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.preferences.PlayerCertificateVerifier
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.keys.Algorithm

class AuthRepo constructor(
    val context: Context,
) {
    /**
     * This is the full registration path. A LinkedHashSet keeps insertion order, so the steps
     * reach Auth in the order listed, and a duplicate entry would be dropped.
     */
    private val registerSteps: LinkedHashSet<AuthStep> = linkedSetOf(
        Auth.getServiceCertificates,
        Auth.getBackedUpKeys,
        Auth.enterRecoveryState,
        Auth.enrollPlayer,
        Auth.requestMpcSetup,
    )

    /**
     * Used when requestJoinExistingWallet is set. Unlike registerSteps, it has no backup-key or
     * recovery-state step and adds the add-device setup steps.
     */
    private val addDeviceSteps: LinkedHashSet<AuthStep> = linkedSetOf(
        Auth.getServiceCertificates,
        Auth.enrollPlayer,
        Auth.requestAddDeviceSetup,
        Auth.requestMpcAddDevice,
    )

    internal lateinit var currentAuth: Auth
    private var pendingCallback: ((Boolean, String, Boolean) -> Unit)? = null

    fun register(
        deviceId: String,
        envParameter: String,
        extraParameters: Bundle,
        callback: (Boolean, String, Boolean) -> Unit
    ) {
        Logger.i("$deviceId - start register envParameter:$envParameter")

        val recover = extraParameters.getBoolean("recover")
        val requestJoinExistingWallet = extraParameters.getBoolean("requestJoinExistingWallet")

        // A device id that is already known is reset before reuse. Recovery keeps its record and
        // clears only progress flags; otherwise all its data is wiped.
        if (MultiDeviceManager.instance.allDeviceIds().contains(deviceId)) clearDeviceState(recover, this@AuthRepo, deviceId)

        EnvironmentProvider.instance.initEnvironment(context, deviceId, envParameter)

        // API 33 added the typed getSerializable. Older releases use the deprecated form with a
        // safe cast, and both results are cast unchecked to a list of Algorithm.
        @Suppress("UNCHECKED_CAST")
        val algorithms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extraParameters.getSerializable("algorithms", ArrayList::class.java)
        } else {
            @Suppress("DEPRECATION") extraParameters.getSerializable("algorithms") as? ArrayList<*>
        } as ArrayList<Algorithm>?
        if (!recover && !requestJoinExistingWallet && algorithms.isNullOrEmpty()) {
            callback.invoke(false, deviceId, true)
            return
        }

        val storageManager = StorageManager[context, deviceId]

        storageManager.status.set(Status(DeviceStatus.INITIALIZED))
        storageManager.mpcBackupRecoveryMode.set(
            RecoveryMode.fromSettings(
                recover,
                false,
            )
        )

        MultiDeviceManager.instance.apply { addDeviceId(deviceId) }

        storageManager.startedRegistration.set(true)

        // In recovery, any algorithms passed in are ignored here and the stored set is left as it
        // is.
        if (!recover && algorithms != null) {
            Logger.i("Setting algorithms: $algorithms")
            val algorithmsSet = algorithms.toSet()
            storageManager.algorithms.set(algorithmsSet)
        }

        val steps = if (requestJoinExistingWallet) addDeviceSteps else registerSteps
        currentAuth = Auth(steps, storageManager.context, storageManager, callback)

        currentAuth.authenticate()
    }

    fun resumeAddDevice(
        deviceId: String,
        callback: (Boolean, String, Boolean) -> Unit
    ) {
        Logger.i("$deviceId - resumeAddDevice")
        pendingCallback = callback
        val storageManager = StorageManager[context, deviceId]
        currentAuth = Auth(addDeviceSteps, storageManager.context, storageManager, callback)
        currentAuth.authenticate()
    }

    fun resumeRegister(
        deviceId: String,
        callback: (Boolean, String, Boolean) -> Unit
    ) {
        Logger.i("$deviceId - resumeRegister")
        pendingCallback = callback
        val storageManager = StorageManager[context, deviceId]
        currentAuth = Auth(registerSteps, storageManager.context, storageManager, callback)
        currentAuth.authenticate()
    }

    companion object {
        private fun clearDeviceState(
            recover: Boolean,
            repo: AuthRepo,
            deviceId: String,
        ) {
            // Recovery keeps the device registered and clears only the download, CSR, enrolment
            // and backup-key progress plus the player certificate cache. Otherwise the id is
            // dropped and its storage wiped.
            if (recover) {
                StorageManager[repo.context, deviceId].run {
                    isDownloadedServiceCertificates().set(false)
                    csrRequest.remove()
                    isEnrolledPlayer.reset()
                    isDownloadedBackupKey.remove()
                    PlayerCertificateVerifier.clearCache(PlayerCertificateVerifier.KEY_STORE)
                }
            } else {
                MultiDeviceManager.instance.removeDeviceId(repo.context, deviceId)
                StorageManager[repo.context, deviceId].clear()
                StorageManager.clear(deviceId)
            }
        }
    }
}
