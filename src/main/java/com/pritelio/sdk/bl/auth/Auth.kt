package com.pritelio.sdk.bl.auth

import android.content.Context
import com.pritelio.client.preferences.preferences.BooleanPreference
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs [steps] in their order for one device. A step reports through this object: finishStep moves
 * on to the next step that has not passed yet, pauseAuth waits until authenticate is called again,
 * abort ends the run. [callback] gets (success, deviceId, no algorithms stored) once.
 */
internal class Auth(
    private val steps: Set<AuthStep>,
    override val context: Context,
    private val storageManager: StorageManager,
    private val callback: (Boolean, String, Boolean) -> Unit,
) : AuthStepCompletion {
    private val deviceId = storageManager.deviceId
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val ended = AtomicBoolean(false)

    @Volatile
    private var paused = false

    @Volatile
    var currentStep: AuthStep? = null
        private set

    override val currentStepName: String
        get() = currentStep?.name ?: ""

    /**
     * Runs the first step that has not passed; with none left the callback reports success.
     */
    override fun authenticate() {
        paused = false
        runFrom(0)
    }

    override suspend fun finishStep() {
        val step = currentStep ?: return
        if (paused || ended.get()) return
        Logger.i("$deviceId - finished auth step ${step.name}")
        runFrom(steps.indexOf(step) + 1)
    }

    override fun pauseAuth() {
        Logger.i("$deviceId - auth paused on step $currentStepName")
        paused = true
    }

    /**
     * With sendEvent the callback reports the failure; otherwise the run just ends.
     */
    override fun abort(sendEvent: Boolean) {
        Logger.e("$deviceId - auth aborted on step $currentStepName")
        if (sendEvent) invokeCallback(false) else ended.set(true)
    }

    fun invokeCallback(success: Boolean) {
        if (ended.getAndSet(true)) return
        Logger.i("$deviceId - auth finished, success: $success")
        callback(success, deviceId, storageManager.algorithms.valueOrDefault().isEmpty())
    }

    private fun runFrom(index: Int) {
        scope.launch(AuthExceptionHandler(this)) {
            if (ended.get()) return@launch
            val step = steps.drop(index).firstOrNull { !it.isPassedStep(context, storageManager) }
            if (step == null) {
                invokeCallback(true)
                return@launch
            }
            currentStep = step
            Logger.i("$deviceId - start auth step ${step.name}")
            step.execute(storageManager, this@Auth)
        }
    }

    companion object {
        val getServiceCertificates: AuthStep = GetServiceCertificatesStep
        val getBackedUpKeys: AuthStep = GetBackedUpKeysStep
        val enterRecoveryState: AuthStep = EnterRecoveryStateStep
        val enrollPlayer: AuthStep = EnrollPlayerStep
        val requestMpcSetup: AuthStep = RequestMpcSetupStep
        val requestAddDeviceSetup: AuthStep = RequestAddDeviceSetupStep
        val requestMpcAddDevice = RequestMpcAddDeviceStep()

        /**
         * Sorts the backend's keys for this device. [algorithms] (server names) keeps only the
         * algorithms whose keys must still be requested. Keys neither on the device nor confirmed
         * get their setup stopped; keys on the device but unconfirmed are sent again. Returns false
         * when nothing is left to request; the step is then finished here.
         */
        suspend fun handleExistingKeys(
            storageManager: StorageManager,
            algorithms: ArrayList<String>,
            auth: AuthStepCompletion,
            requestedPreference: BooleanPreference,
        ): Boolean {
            val deviceId = storageManager.deviceId
            val context = storageManager.context
            val logPrefix = "$deviceId - handleExistingKeys"
            val response = Api.with(storageManager).getAllKeys().execute()
            val keys = response.body()
            if (!response.isSuccessful || keys == null) {
                Logger.e("$logPrefix failed to get keys: ${response.error}, requesting $algorithms")
                return true
            }
            val resendMPCKeySet = HashSet<String>()
            val stopMPCKeySetupSet = HashSet<KeyDescriptor>()
            VerifyExistingKeysCoroutine(
                storageManager,
                keys.map { it.keyId }.toHashSet(),
                logPrefix,
                HashSet(keys),
                algorithms,
                context,
                deviceId,
                resendMPCKeySet,
                HashSet<Algorithm>(),
                stopMPCKeySetupSet,
                HashSet<String>()
            ).verify()

            if (stopMPCKeySetupSet.isNotEmpty()) {
                val keyIds = ArrayList(stopMPCKeySetupSet.mapNotNull { it.keyId })
                val stopped = Api.with(storageManager).stopMpcKeySetup(StopMpcKeySetupBody(keyIds)).execute()
                Logger.i("$logPrefix stopMpcKeySetup for $keyIds isSuccessful: ${stopped.isSuccessful}")
                EventManager.sendKeyRequestedEvents(
                    context,
                    addedKeysDetails = stopMPCKeySetupSet.toList(),
                    deviceId = deviceId,
                    currentStatus = KeyStatus.STOPPED
                )
            }
            if (resendMPCKeySet.isNotEmpty()) {
                Logger.i("$logPrefix resending keys $resendMPCKeySet")
                IncomingMessagesManager.getInstance(deviceId).resendMPCKeys(resendMPCKeySet)
            }
            if (algorithms.isEmpty()) {
                Logger.i("$logPrefix no keys left to request")
                requestedPreference.set(true)
                auth.finishStep()
                return false
            }
            return true
        }
    }
}
