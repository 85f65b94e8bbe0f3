package com.pritelio.sdk.bl.core.server.incoming

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessageError
import com.pritelio.sdk.bl.core.mpc.MPCSigner
import com.pritelio.sdk.bl.core.mpc.PayloadResponse
import com.pritelio.sdk.bl.core.mpc.Phase
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.DeviceModel
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Joins polling to the device's [MPCSigner]: each polled MPC message goes, by its phase, to the
 * signer's handler; the signed response is broadcast and the callback learns whether all went well.
 * A created key is stored, its public key sent, and its confirmation polled, ending in key events.
 */
class IncomingMessagesManager private constructor(private val context: Context, private val deviceId: String) : CoroutineScope {
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

    private val storageManager = StorageManager[context, deviceId]

    val signer = MPCSigner(
        context,
        deviceId,
        MPCWrapper(MPCPlayer(MPCPlayerType.MOBILE, DeviceModel.getPlayerId(deviceId))),
        KeyedSignatureProvider(context, deviceId)
    )

    /** The last message handled per polled id, so that [stopMPCFlow] knows which flow it ends. */
    private val flows = ConcurrentHashMap<String, MPCMessage>()

    /** Handles [message] (polled under [id]) in the background; [callback] gets true once it was handled and answered. */
    fun handleIncomingMessage(message: MPCMessage, id: String, callback: (Boolean) -> Unit) {
        launch {
            val success = try {
                flows[id] = message
                handle(message)
            } catch (e: Exception) {
                Logger.e(e, "$deviceId - failed to handle ${message.payload?.phase} message ${message.id} of $id")
                if (message.payload?.phase in keySetupPhases) {
                    sendKeyEvents(listOf(keyDescriptor(message)), KeyStatus.ERROR, PritelioError.FailedToCreateKey)
                }
                false
            }
            callback(success)
        }
    }

    private suspend fun handle(message: MPCMessage): Boolean {
        val response: PayloadResponse = when (message.payload?.phase) {
            Phase.START_SETUP -> signer.startSetup(message)
            Phase.STORE_CMP_SETUP_COMMITMENTS -> signer.storeCMPSetupCommitments(message)
            Phase.GENERATE_SETUP_PROOFS -> signer.generateCMPSetupProofs(message)
            Phase.VERIFY_SETUP_PROOFS -> signer.verifyCMPSetupProofs(message)
            Phase.CREATE_CMP_SECRET -> {
                signer.createCMPSecret(message)
                return onKeyCreated(keyId(message))
            }
            Phase.SIGNER_DISCOVERY -> signer.startSignersDiscovery(message)
            Phase.START_SIGNING -> signer.startSigning(message)
            Phase.CMP_ONLINE_MTA_REQUEST -> signer.cmpMTARequest(message)
            Phase.CMP_ONLINE_MTA_RESPONSE -> signer.cmpMTAResponse(message)
            Phase.CMP_ONLINE_MTA_VERIFY -> signer.cmpMTAVerify(message)
            Phase.GET_CMP_SIGNATURE -> signer.getCMPSignature(message)
            Phase.STORE_EDDSA_SIGNING_COMMITMENTS -> signer.storeEddsaSigningCommitments(message)
            Phase.R_BROADCAST -> signer.rBroadcast(message)
            Phase.S_BROADCAST -> signer.sBroadcast(message)
            Phase.ADD_DEVICE_REQUEST -> signer.addDeviceRequest(message)
            Phase.CMP_ADD_USER -> signer.cmpAddUser(message)
            else -> {
                Logger.e("$deviceId - no handler for phase ${message.payload?.phase} of message ${message.id}")
                return false
            }
        }
        val result = Api.with(storageManager).broadcastMPCMessage(MPCBroadcastMessage(response)).execute()
        if (!result.isSuccessful) {
            Logger.e("$deviceId - broadcast of ${response.payload.phase} for ${response.payload.transaction} failed: ${result.error}")
        }
        return result.isSuccessful
    }

    /** Stores and backs up the key that createCMPSecret just made, then sends and confirms its public key. */
    private suspend fun onKeyCreated(keyId: String): Boolean {
        val key = signer.keysToBackUp.last { it.keyId == keyId }
        storageManager.keyStorage.add(key)
        val backup = Api.with(storageManager).backupKeys(backupKeyBody(key)).execute()
        if (!backup.isSuccessful) Logger.e("$deviceId - backupKeys for ${key.keyId} failed: ${backup.error}")
        return sendAndConfirm(listOf(key))
    }

    /**
     * Sends the public keys of [keys] to the backend, then polls their confirmation: READY for a
     * confirmed key, TIMEOUT when no answer came in time, ERROR otherwise.
     */
    private suspend fun sendAndConfirm(keys: List<MPCKey>): Boolean {
        for (key in keys) {
            val body = backupKeyBody(key)
            val response = Api.with(storageManager).sendMPCPublicKeys(body).execute()
            if (!response.isSuccessful) {
                Logger.e("$deviceId - sendMPCPublicKeys for ${key.keyId} failed: ${response.error}")
                sendKeyEvents(keys.map { keyDescriptor(it) }, KeyStatus.ERROR, PritelioError.FailedToCreateKey)
                return false
            }
        }
        PollingMessagesManager.listenForPollKeyConfirmation(context, deviceId, keys.map { it.keyId }) { confirmations ->
            for (key in keys) {
                val confirmed = confirmations?.firstOrNull { it.keyId == key.keyId }?.confirmed
                when {
                    confirmations == null -> sendKeyEvents(listOf(keyDescriptor(key)), KeyStatus.TIMEOUT)
                    confirmed == true -> sendKeyEvents(listOf(keyDescriptor(key)), KeyStatus.READY)
                    else -> sendKeyEvents(listOf(keyDescriptor(key)), KeyStatus.ERROR, PritelioError.FailedToCreateKey)
                }
            }
        }
        return true
    }

    /** Sends the public keys of the stored keys [keyIds] again and confirms them (keys on the device that the backend has not confirmed). */
    fun resendMPCKeys(keyIds: Set<String>) {
        val keyStorage = storageManager.keyStorage
        val keys = keyIds.mapNotNull { keyStorage.get(it) }
        launch {
            sendAndConfirm(keys)
        }
    }

    /**
     * Ends the flow polled under [id] for [error]: polling stops, and the key setup or signing that
     * its last message belonged to is cancelled (a cancelled setup reports its key STOPPED).
     */
    fun stopMPCFlow(id: String, error: MPCMessageError) {
        Logger.e("$deviceId - stopping MPC flow $id: ${error.message} (${error.code})")
        PollingMessagesManager.stopPollingMessages(deviceId, id)
        val message = flows.remove(id) ?: return
        if (message.payload?.phase in keySetupPhases) {
            signer.cancelKeyCreation(keyId(message))
            sendKeyEvents(listOf(keyDescriptor(message)), KeyStatus.STOPPED)
        } else {
            signer.cancelSigning(message)
        }
    }

    private fun backupKeyBody(key: MPCKey) = BackupKeyBody(key.keyId, SignatureAlgorithm.fromAlgorithm(key.algorithm).name, key.publicKey)

    private fun keyId(message: MPCMessage) = message.payload?.transaction ?: message.payload?.keyId.orEmpty()

    private fun keyDescriptor(message: MPCMessage) =
        KeyDescriptor(keyId(message), sdkAlgorithm(message.payload?.algorithm ?: SignatureAlgorithm.UNKNOWN.index))

    private fun keyDescriptor(key: MPCKey) = KeyDescriptor(key.keyId, sdkAlgorithm(key.algorithm))

    private fun sdkAlgorithm(index: Int) = SignatureAlgorithm.fromNameToSDKAlgorithm(SignatureAlgorithm.fromAlgorithm(index).name)

    private fun sendKeyEvents(keys: List<KeyDescriptor>, status: KeyStatus, reason: PritelioError? = null) {
        EventManager.sendKeyRequestedEvents(
            context,
            addedKeysDetails = keys,
            deviceId = deviceId,
            currentStatus = status,
            reason = reason
        )
    }

    companion object {
        /** The phases of a key setup on this device (the others belong to signing or to adding a device). */
        private val keySetupPhases = setOf(
            Phase.START_SETUP,
            Phase.STORE_CMP_SETUP_COMMITMENTS,
            Phase.GENERATE_SETUP_PROOFS,
            Phase.VERIFY_SETUP_PROOFS,
            Phase.CREATE_CMP_SECRET,
            Phase.CMP_ADD_USER
        )

        private val instances = ConcurrentHashMap<String, IncomingMessagesManager>()

        /** The manager of [deviceId] (one per device, made on first use with the SDK's application context). */
        fun getInstance(deviceId: String): IncomingMessagesManager =
            instances.computeIfAbsent(deviceId) { IncomingMessagesManager(MultiDeviceManager.appContext, deviceId) }

        /** Forgets the manager of a removed device and destroys its signer's MPC state. */
        fun remove(deviceId: String) {
            instances.remove(deviceId)?.signer?.destroy()
        }
    }
}
