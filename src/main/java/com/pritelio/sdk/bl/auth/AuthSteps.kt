/*
 * The registration, recovery and join steps that Auth runs in order, each pairing an execute that
 * calls the backend with an isPassedStep check read from StorageManager. Auth skips any step whose
 * check holds, so each step stores its flag or id before finishStep, and a later authenticate,
 * which starts again from the first step, moves past it. A failed or empty backend answer aborts
 * the run, except in the add-device request. Only the MPC setup step calls pauseAuth, resuming
 * through KeysReadyListener.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.core.storage.RecoveryMode
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.events.PritelioEvent
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.recover.PassphraseManager

/**
 * Downloads the service certificates, has them verified and stored, and sets the download flag.
 */
internal data object GetServiceCertificatesStep : AuthStep {
    override val name = "getServiceCertificates"

    /**
     * Auth runs execute in a coroutine on Dispatchers.IO, so the blocking execute() call here
     * stays off the main thread.
     */
    override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
        val response = Api.with(storageManager).getServiceCertificates().execute()
        val certificates = response.body()
        // Three failures abort: an unsuccessful response, an empty body, or CertificateStore.store
        // returning false; store only runs once a body is present, because the || chain stops at
        // the first true.
        if (!response.isSuccessful || certificates == null ||
            !CertificateStore.store(certificates)
        ) {
            Logger.e("${storageManager.deviceId} - failed to get service certificates: ${response.error}")
            auth.abort()
            return
        }
        // Set only after the certificates are stored, so isPassedStep skips this download on later
        // runs.
        storageManager.isDownloadedServiceCertificates().set(true)
        auth.finishStep()
    }

    override fun isPassedStep(context: Context, storageManager: StorageManager) =
        storageManager.isDownloadedServiceCertificates().value()
}

/**
 * Recovery only: gets the backup and asks the host for its passphrase; PassphraseReceivedHandler
 * stores it and finishes the step, or aborts on an empty one.
 */
internal data object GetBackedUpKeysStep : AuthStep {
    override val name = "getBackedUpKeys"

    /**
     * No finishStep here: the step only ends once the host's passphrase callback reaches
     * PassphraseReceivedHandler.
     */
    override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
        val response = Api.with(storageManager).getBackup().execute()
        val passphraseId = response.body()?.passphraseId
        if (!response.isSuccessful || passphraseId == null) {
            Logger.e("${storageManager.deviceId} - failed to get backup: ${response.error}")
            auth.abort()
            return
        }
        Logger.d(ResolvePassphraseMessage(storageManager, passphraseId))
        val passphraseReceivedHandler = PassphraseReceivedHandler(storageManager, auth)
        // A null passphrase is passed on as empty text, so it takes the same path as an empty one.
        PassphraseManager.resolve(storageManager.deviceId, passphraseId) { passphraseReceivedHandler(it ?: "") }
    }

    /**
     * Outside recovery mode the step counts as passed and never runs; in recovery it passes once
     * the backup key is marked downloaded.
     */
    override fun isPassedStep(context: Context, storageManager: StorageManager) =
        !storageManager.mpcBackupRecoveryMode.valueOrDefault().isRecover || storageManager.isDownloadedBackupKey.value()
}

/**
 * Recovery only: tells the backend the device is recovering and records that it did.
 */
internal data object EnterRecoveryStateStep : AuthStep {
    override val name = "enterRecoveryState"

    override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
        val response = Api.with(storageManager).enterRecoveryState().execute()
        if (!response.isSuccessful) {
            Logger.e("${storageManager.deviceId} - failed to enter recovery state: ${response.error}")
            auth.abort()
            return
        }
        // Stored before finishStep so that a run restarted by authenticate, which rechecks from
        // the first step, reads the new mode in isPassedStep.
        storageManager.mpcBackupRecoveryMode.set(RecoveryMode.fromSettings(true, true))
        auth.finishStep()
    }

    /**
     * For an ordinary registration, not in recovery, this step is always treated as passed.
     */
    override fun isPassedStep(context: Context, storageManager: StorageManager): Boolean {
        val mode = storageManager.mpcBackupRecoveryMode.valueOrDefault()
        return !mode.isRecover || mode.isRecoveryStateEntered
    }
}

/**
 * Enrolls the device's player key: the signing request carries its public key signed by itself;
 * the backend must answer with a certificate.
 */
internal data object EnrollPlayerStep : AuthStep {
    override val name = "enrollPlayer"

    override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
        // A stored request is reused, so a retried enrollment sends the same text; only when none
        // is stored is one built as hex public key, a dot, then hex of the key's signature over
        // those bytes.
        val csr = storageManager.csrRequest.value().ifEmpty {
            val signatureProvider = KeyedSignatureProvider(storageManager.context, storageManager.deviceId)
            val publicKey = signatureProvider.publicKey.encoded
            "${publicKey.toHexString()}.${signatureProvider.sign(publicKey).toHexString()}"
                .also { storageManager.csrRequest.set(it) }
        }
        val response = Api.with(storageManager).enrollPlayer(PlayerBody(csr)).execute()
        val certificate = response.body()?.certificate
        // An empty certificate counts as failure too; the certificate itself is not kept, only the
        // enrolled flag below.
        if (!response.isSuccessful || certificate.isNullOrEmpty()) {
            Logger.e("${storageManager.deviceId} - failed to enroll player: ${response.error}")
            auth.abort()
            return
        }
        storageManager.isEnrolledPlayer.set(true)
        auth.finishStep()
    }

    override fun isPassedStep(context: Context, storageManager: StorageManager) =
        storageManager.isEnrolledPlayer.value()
}

/**
 * Requests the MPC setup of the stored algorithms that have no key yet and polls for the setup's
 * MPC messages. Auth pauses until every requested key is READY (then the step has passed) or one
 * fails (abort); either ends the setup's polling.
 */
internal data object RequestMpcSetupStep : AuthStep {
    override val name = "requestMpcSetup"

    override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
        val deviceId = storageManager.deviceId
        val context = storageManager.context
        // A fresh ArrayList of server names, because handleExistingKeys removes from it the
        // algorithms whose keys need no new request.
        val algorithmNames = ArrayList(storageManager.algorithms.valueOrDefault().map { SignatureAlgorithm.fromSDKAlgorithmToName(it) })
        // False means handleExistingKeys already set requestedMpcSetup and called finishStep, so
        // this step must not go on.
        if (!Auth.handleExistingKeys(storageManager, algorithmNames, auth, storageManager.requestedMpcSetup)) {
            Logger.i("$deviceId - finished requestMpcSetup step, keys already exist")
            return
        }
        // Names with no SDK algorithm are dropped from this set by mapNotNull, though the request
        // below still sends every remaining name.
        val algorithms = algorithmNames.mapNotNull { SignatureAlgorithm.fromNameToSDKAlgorithm(it) }.toSet()
        val response = Api.with(storageManager).requestMpcSetup(MPCSetupRequestBody(algorithmNames)).execute()
        val setupId = response.body()?.id
        if (!response.isSuccessful || setupId == null) {
            Logger.e("$deviceId - failed to requestMpcSetup: ${response.error}")
            // Every algorithm still requested gets an ERROR key event with FailedToRequestKey
            // before the run aborts.
            EventManager.sendKeyRequestedEvents(context, algorithms, deviceId, KeyStatus.ERROR, PritelioError.FailedToRequestKey)
            auth.abort()
            return
        }
        Logger.i("$deviceId - requested mpc setup $setupId for $algorithmNames")
        EventManager.sendKeyRequestedEvents(context, algorithms, deviceId, status = KeyStatus.REQUESTED_SETUP)
        // Set before polling starts so no key event of the setup goes unseen. With algorithms {A,
        // B}: READY A, then READY B, stores the flag and calls authenticate; ERROR, TIMEOUT or
        // STOPPED for either aborts.
        EventManager.setKeyStatusListener(deviceId, KeysReadyListener(deviceId, algorithms, setupId) { ready ->
            if (ready) {
                // Set before authenticate, which restarts from the first step; with the flag set
                // this step is found passed and the run continues past it.
                storageManager.requestedMpcSetup.set(true)
                auth.authenticate()
            } else {
                auth.abort()
            }
        })
        // Paused before polling begins: authenticate clears the paused flag, so a pause arriving
        // after a quick authenticate from the listener would leave Auth paused and ignoring later
        // finishStep calls.
        auth.pauseAuth()
        PollingMessagesManager.listenForMPCMessages(context, deviceId, setupId)
    }

    override fun isPassedStep(context: Context, storageManager: StorageManager) =
        storageManager.requestedMpcSetup.value()

}

/**
 * Follows [deviceId]'s key events for the keys of [algorithms] whose MPC messages are polled under
 * [polledId]: once all are READY, or one fails, it stops that polling and tells [onEnd] whether all
 * were READY.
 */
internal class KeysReadyListener(
    private val deviceId: String,
    algorithms: Set<Algorithm>,
    private val polledId: String,
    private val onEnd: (ready: Boolean) -> Unit = {},
) : (PritelioEvent.KeyStatusEvent) -> Unit {
    // A copy of the algorithms, emptied as keys turn READY, so the caller's set is left unchanged.
    private val pending = HashSet(algorithms)

    // Serializes calls so the check of pending and the removal from it are not interleaved by
    // concurrent events.
    @Synchronized
    override fun invoke(event: PritelioEvent.KeyStatusEvent) {
        val algorithm = event.keyDescriptor?.algorithm
        // Events with no algorithm, for another algorithm, or for one already READY are ignored;
        // with an empty set every event returns here, so end is never reached.
        if (algorithm == null || algorithm !in pending) return
        when (event.status) {
            KeyStatus.READY -> {
                pending.remove(algorithm)
                if (pending.isEmpty()) end(true)
            }
            // Any one failure ends the whole wait with false, even if other keys were already
            // READY.
            KeyStatus.ERROR, KeyStatus.TIMEOUT, KeyStatus.STOPPED -> end(false)
            else -> Unit
        }
    }

    private fun end(ready: Boolean) {
        EventManager.setKeyStatusListener(deviceId, null)
        PollingMessagesManager.stopPollingMessages(deviceId, polledId)
        onEnd(ready)
    }
}

/**
 * Join: asks the backend for an add-device setup and keeps its request id for the polling step.
 */
internal data object RequestAddDeviceSetupStep : AuthStep {
    override val name = "requestAddDeviceSetup"

    override suspend fun execute(storageManager: StorageManager, auth: AuthStepCompletion) {
        val response = Api.with(storageManager).requestAddDeviceSetup().execute()
        val requestId = response.body()?.requestId
        if (!response.isSuccessful || requestId.isNullOrEmpty()) {
            Logger.e("${storageManager.deviceId} - failed to requestAddDeviceSetup: ${response.error}")
            // A failed request is handed to finishAddDevice with no request id instead of aborting
            // here.
            Auth.requestMpcAddDevice.finishAddDevice(storageManager, requestId = null, auth = auth)
            return
        }
        // The stored id marks this step passed and is read by JoinWalletManager.onProvisionerFound
        // to poll the add-device MPC messages.
        storageManager.addDeviceRequestId.set(requestId)
        EventManager.sendJoinWalletEvent(
            storageManager.context,
            storageManager.deviceId,
            requestId,
            storageManager.algorithms.valueOrDefault(),
            JoinWalletStatus.ADD_DEVICE_SETUP_REQUESTED
        )
        auth.finishStep()
    }

    /**
     * The default empty id means no add-device setup has been requested yet.
     */
    override fun isPassedStep(context: Context, storageManager: StorageManager) =
        storageManager.addDeviceRequestId.valueOrDefault().isNotEmpty()
}
