// Stands in for the wallet backend, a server that cannot be had (its cloud cosigner runs the other
// side of every MPC round). A host reaches it only as it reaches the real one: through the
// PritelioMessageHandler it registers, which hands each JSON request here and gets the JSON reply.
package com.pritelio.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.client.mpcwrapper.models.toPlayerIds
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.mpc.MPCChainCode
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessageData
import com.pritelio.sdk.bl.core.mpc.MPCMessagePayload
import com.pritelio.sdk.bl.core.mpc.MPCPlayerShares
import com.pritelio.sdk.bl.core.mpc.Phase
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.core.server.models.PollKeyConfirmationBody
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.ServiceNames
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.storage.models.Transaction
import com.pritelio.sdk.bl.core.storage.models.TransactionMetaData
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.messages.PritelioMessageHandler
import java.security.SecureRandom
import java.util.UUID

/**
 * The wallet backend: per device, what its requests told it (certificate, keys, backup passphrase);
 * per MPC flow, the cosigner's messages waiting to be polled. Every answer is computed from that.
 */
class WalletBackend {
    private val gson = Gson()
    private val issuer = CertificateIssuer(listOf("ZeeService", "NCWService"), signingService = "NCWService")
    private val cosigner = Cosigner("cloud-cosigner", issuer)
    private val random = SecureRandom()

    private val devices = HashMap<String, Device>()
    /** Polled id (setup id, transaction id, takeover id, add-device request id) -> the device and the ids of its sessions. */
    private val flows = HashMap<String, Flow>()
    /** Key id (setup) or transaction / takeover id -> its session. */
    private val sessions = HashMap<String, Session>()
    private val addDeviceRequests = HashMap<String, AddDeviceRequest>()

    private inner class Device(val id: String) {
        var playerCertificate: String? = null
        val keys = LinkedHashMap<String, Key>()
        /** The wallet's chain code: what transactions derive under and takeover hands out. */
        val chainCode: String = ByteArray(32).also { random.nextBytes(it) }.toHexString()
        var passphraseId: String? = null
    }

    private class Key(val keyId: String, val algorithm: SignatureAlgorithm) {
        /** Set once the cosigner created its side: the key's public key and the cosigner's share. */
        var publicKey: String? = null
        var cloudShare: String? = null
        /** The public key the device reported. */
        var reported: String? = null
        var stopped = false
        val confirmed get() = publicKey != null && reported == publicKey
    }

    /** One MPC flow with the device: a key setup ([keyId] == [id]), a signing or a takeover; [algorithm] is the key's SDK index. */
    private class Session(val id: String, val deviceId: String, val keyId: String, val algorithm: Int) {
        val outbox = ArrayDeque<MPCMessage>()
        /** The cosigner's output of the current round, handed to the device once it reaches that round. */
        var cloudOutput: Map<String, String> = emptyMap()
        var cosignerSignature: String? = null
        var deviceSignature: String? = null
    }

    private class Flow(val deviceId: String, val ids: MutableList<String> = ArrayList())

    private class AddDeviceRequest(val deviceId: String) {
        var sourceDeviceId: String? = null
    }

    private class BackendError(val code: Int, message: String) : Exception(message)

    /** The handler a host registers for [deviceId] (OutgoingMessagesManager.setMessageHandler). */
    fun messageHandler(deviceId: String) = PritelioMessageHandler { payload, responseCallback, _ ->
        responseCallback(handle(deviceId, payload))
    }

    /** The source device [sourceDeviceId] provisions add-device request [requestId]: its keys' algorithms are offered. */
    @Synchronized
    fun provisionAddDevice(requestId: String, sourceDeviceId: String) {
        val request = addDeviceRequests[requestId] ?: throw IllegalArgumentException("unknown add-device request $requestId")
        request.sourceDeviceId = sourceDeviceId
    }

    /**
     * A transaction of [deviceId] to sign with its created key [keyId] (CMP ECDSA or EdDSA), as a
     * host's own backend creates one: [payloads] are the hex hashes, [paths] their derivation paths.
     * Returns the transaction id; polling it (poll_mpc_msg) gives the signing rounds.
     */
    @Synchronized
    fun createTransaction(deviceId: String, keyId: String, payloads: List<String>, paths: List<List<Int>> = payloads.map { emptyList() }): String {
        val device = devices[deviceId] ?: throw IllegalArgumentException("unknown device $deviceId")
        val key = device.keys[keyId]?.takeIf { it.publicKey != null && !it.stopped }
            ?: throw IllegalArgumentException("$deviceId has no created key $keyId")
        val txId = UUID.randomUUID().toString()
        val metaData = TransactionMetaData(device.chainCode, payloads, paths)
        val players = players(deviceId)
        val tx = Transaction(txId, keyId, null, players, emptyList(), gson.toJson(metaData), metaData)
        val session = Session(txId, deviceId, keyId, key.algorithm.index)
        session.cloudOutput = cosigner.startSigning(
            keyId, txId, tx.metaDataJson, metaData.serializedPayloads(), metaData.serializedChainCode(),
            metaData.serializedPaths(), players.toPlayerIds(keyId), key.algorithm.isEDDSA()
        )
        session.outbox.add(
            MPCMessage(newId(), MPCMessagePayload(Phase.START_SIGNING, txId, keyId, algorithm = key.algorithm.index), null, tx)
        )
        sessions[txId] = session
        flows[txId] = Flow(deviceId, arrayListOf(txId))
        return txId
    }

    /** The signature of transaction [txId] once the device and the cosigner reached the same one, else null. */
    @Synchronized
    fun signature(txId: String): String? =
        sessions[txId]?.takeIf { it.deviceSignature != null && it.deviceSignature == it.cosignerSignature }?.deviceSignature

    /** Answers one request of [deviceId] ({"method", "headers", "params"}) with {"result": ...} or {"error": {"code", "message"}}. */
    @Synchronized
    fun handle(deviceId: String, payload: String): String {
        val answer = JsonObject()
        try {
            val request = JsonParser.parseString(payload).asJsonObject
            val method = request.get("method")?.asString ?: throw BackendError(INVALID_REQUEST, "request without method")
            val param = request.get("params")?.takeIf { it.isJsonArray }?.asJsonArray?.firstOrNull()
            val device = devices.getOrPut(deviceId) { Device(deviceId) }
            answer.add("result", gson.toJsonTree(answer(device, method, param)))
        } catch (e: Exception) {
            val code = (e as? BackendError)?.code ?: INVALID_PARAMS
            answer.add("error", JsonObject().apply {
                addProperty("code", code)
                addProperty("message", e.message ?: e.toString())
            })
        }
        return answer.toString()
    }

    private fun answer(device: Device, method: String, param: JsonElement?): Any? {
        fun <T> body(type: Class<T>): T = gson.fromJson(param ?: throw BackendError(INVALID_PARAMS, "$method without params"), type)
        val success = mapOf("success" to true)
        return when (method) {
            "get_services_certificates" -> {
                val names = body(ServiceNames::class.java).services
                mapOf("certificates" to (issuer.serviceCertificates(names) ?: throw BackendError(INVALID_PARAMS, "unknown service in $names")))
            }
            "enroll_player" -> {
                val publicKey = issuer.csrPublicKey(body(PlayerBody::class.java).csrRequest)
                    ?: throw BackendError(INVALID_PARAMS, "csrRequest does not verify")
                device.playerCertificate = issuer.playerCertificate(device.id, publicKey)
                mapOf("certificate" to device.playerCertificate)
            }
            "get_player_certificate" -> {
                val playerId = body(String::class.java)
                devices[playerId]?.playerCertificate ?: throw BackendError(INVALID_PARAMS, "no enrolled player $playerId")
            }
            "get_cloud_cosigner_certificate" -> mapOf("certificate" to cosigner.certificate)
            "request_mpc_setup" -> requestMpcSetup(device, body(MPCSetupRequestBody::class.java).algorithms)
            "poll_mpc_msg" -> {
                val id = body(MPCMessageRequestBody::class.java).id
                val flow = flows[id]?.takeIf { it.deviceId == device.id } ?: throw BackendError(INVALID_PARAMS, "unknown MPC flow $id")
                flow.ids.firstNotNullOfOrNull { sessions[it]?.outbox?.removeFirstOrNull() }
            }
            "ack_mpc_msg" -> {
                body(MPCMessageRequestBody::class.java)
                success
            }
            "broadcast_mpc_msg" -> mapOf("success" to broadcast(device, body(MPCBroadcastMessage::class.java)))
            "send_mpc_public_keys" -> {
                val reported = body(BackupKeyBody::class.java)
                val key = device.keys[reported.keyId] ?: throw BackendError(INVALID_PARAMS, "unknown key ${reported.keyId}")
                key.reported = reported.publicKey
                mapOf("success" to key.confirmed)
            }
            "get_all_keys" -> keysOf(device) { true }
            "poll_key_confirmation" -> body(PollKeyConfirmationBody::class.java).keyIds.let { ids -> keysOf(device) { it.keyId in ids } }
            "backup_keys" -> {
                body(BackupKeyBody::class.java)
                if (device.passphraseId == null) device.passphraseId = newId()
                success
            }
            "get_backup" -> mapOf("passphraseId" to (device.passphraseId ?: throw BackendError(INVALID_PARAMS, "${device.id} has no backup")))
            "stop_mpc_key_setup" -> {
                for (keyId in body(StopMpcKeySetupBody::class.java).keyIds) {
                    val key = device.keys[keyId] ?: continue
                    key.stopped = true
                    cosigner.cancel(keyId)
                    sessions[keyId]?.outbox?.clear()
                }
                success
            }
            "enter_recovery_state", "report_event", "send_client_version", "upload_logs" -> success
            "request_add_device_setup" -> {
                val requestId = newId()
                addDeviceRequests[requestId] = AddDeviceRequest(device.id)
                // The joining device polls its MPC messages under the request id.
                flows[requestId] = Flow(device.id)
                mapOf("requestId" to requestId)
            }
            "request_provision_add_device_setup" -> {
                provisionAddDevice(body(ProvisionAddDeviceSetupRequestBody::class.java).requestId, device.id)
                success
            }
            "poll_add_device_msg" -> {
                val requestId = body(MPCMessageRequestBody::class.java).id
                val source = addDeviceRequest(device, requestId).sourceDeviceId?.let { devices[it] }
                source?.let {
                    AddDeviceSetupMessage(requestId, ArrayList(createdKeys(it).map { key -> key.algorithm.name }.distinct()), it.id, AddDeviceSetupStatus.PROVISIONER_FOUND)
                }
            }
            "request_mpc_add_device" -> {
                val request = body(MPCAddDeviceRequestBody::class.java)
                val source = addDeviceRequest(device, request.requestId).sourceDeviceId
                    ?.takeIf { it == request.srcDevice }?.let { devices[it] }
                    ?: throw BackendError(INVALID_PARAMS, "request ${request.requestId} is not provisioned by ${request.srcDevice}")
                val offered = createdKeys(source)
                val status = request.algorithms.mapNotNull { name -> offered.firstOrNull { it.algorithm.name == name } }.distinct().associate { sourceKey ->
                    val key = addUser(device, sourceKey)
                    flows.getValue(request.requestId).ids.add(key.keyId)
                    key.algorithm.name to key.keyId
                }
                mapOf("status" to status)
            }
            "request_end_user_takeover" -> mapOf("id" to takeover(device, body(TakeoverRequestBody::class.java).publicKey))
            else -> throw BackendError(METHOD_NOT_FOUND, "unknown method $method")
        }
    }

    /** New keys for [algorithmNames], polled together under one setup id; each starts with the cosigner's first round. */
    private fun requestMpcSetup(device: Device, algorithmNames: List<String>): Map<String, Any> {
        val algorithms = algorithmNames.map { name ->
            SignatureAlgorithm.entries.firstOrNull { it.name == name && it != SignatureAlgorithm.UNKNOWN }
                ?: throw BackendError(INVALID_PARAMS, "unknown algorithm $name")
        }
        if (algorithms.isEmpty()) throw BackendError(INVALID_PARAMS, "no algorithms")
        val status = LinkedHashMap<String, String>()
        for (algorithm in algorithms) {
            val key = Key(newId(), algorithm)
            val players = players(device.id)
            val ids = players.toPlayerIds(key.keyId)
            val t = ids.size.toLong()
            val session = Session(key.keyId, device.id, key.keyId, algorithm.index)
            session.cloudOutput = cosigner.startSetup(key.keyId, ids, t, KEY_TTL, algorithm.cppAlgorithmIndex)
            session.outbox.add(
                MPCMessage(newId(), MPCMessagePayload(Phase.START_SETUP, key.keyId, key.keyId, players = players, t = t, ttl = KEY_TTL, algorithm = algorithm.index))
            )
            device.keys[key.keyId] = key
            sessions[key.keyId] = session
            status[algorithm.name] = key.keyId
        }
        val setupId = newId()
        flows[setupId] = Flow(device.id, ArrayList(status.values))
        return mapOf("id" to setupId, "status" to status)
    }

    /**
     * A new key of [device] that holds [sourceKey]'s public key: the cosigner hands out add-user
     * shares of the source key for the new key's players; their CMP_ADD_USER message waits in the
     * new key's session, whose setup rounds then run as in a setup.
     */
    private fun addUser(device: Device, sourceKey: Key): Key {
        val key = Key(newId(), sourceKey.algorithm)
        val ids = players(device.id).toPlayerIds(key.keyId)
        val t = ids.size.toLong()
        val session = Session(key.keyId, device.id, key.keyId, key.algorithm.index)
        val (shares, output) = cosigner.addUser(sourceKey.keyId, key.keyId, ids, t, KEY_TTL, key.algorithm)
        session.cloudOutput = output
        session.outbox.add(
            MPCMessage(
                newId(),
                MPCMessagePayload(
                    Phase.CMP_ADD_USER, key.keyId, sourceKey.keyId, key.keyId, t = t, ttl = KEY_TTL, algorithm = key.algorithm.index
                ),
                mapOf(shares.sender.orEmpty() to shares)
            )
        )
        device.keys[key.keyId] = key
        sessions[key.keyId] = session
        return key
    }

    /**
     * The device's signed round output moves its flow on: the cosigner runs the round on it, and the
     * cosigner's output of that round waits to be polled. Returns whether it was taken.
     */
    private fun broadcast(device: Device, message: MPCBroadcastMessage): Boolean {
        val response = message.msg.payload
        val session = sessions[response.transaction]?.takeIf { it.deviceId == device.id }
            ?: throw BackendError(INVALID_PARAMS, "unknown MPC flow ${response.transaction}")
        val data = response.data.mapValues { it.value.toString() }
        if (response.phase == Phase.SIGNATURE) {
            session.deviceSignature = data["signature"]
            return session.deviceSignature == session.cosignerSignature
        }
        val output = cosigner.step(response.phase, session.id, response.playerId, data)
        val inner = cosigner.roundMessage(response.phase, session.keyId, session.cloudOutput)
        session.outbox.add(
            MPCMessage(newId(), MPCMessagePayload(response.phase, session.id, session.keyId, algorithm = session.algorithm), mapOf(inner.sender.orEmpty() to inner))
        )
        session.cloudOutput = output
        when (response.phase) {
            Phase.CREATE_CMP_SECRET -> device.keys[session.keyId]?.apply {
                publicKey = output["pubkey"]
                cloudShare = output["privkey"]
            }
            Phase.GET_CMP_SIGNATURE, Phase.S_BROADCAST -> session.cosignerSignature = output["signature"]
            else -> Unit
        }
        return true
    }

    /** A takeover flow: the cosigner's share of each created key, encrypted to [publicKey], with the chain code. */
    private fun takeover(device: Device, publicKey: String): String {
        val keys = createdKeys(device)
        if (keys.isEmpty()) throw BackendError(INVALID_PARAMS, "${device.id} has no created keys")
        val id = newId()
        val messages = keys.associate { key ->
            val shares = MPCPlayerShares(mapOf(key.keyId to encryptShare(publicKey, fromHexString(key.cloudShare!!))))
            cosigner.cloudId(key.keyId) to cosigner.signed(MPCMessageData(playerShares = shares, chaincode = MPCChainCode(device.chainCode)), key.keyId)
        }
        val session = Session(id, device.id, "", 0)
        // Phase names no takeover round: the takeover message carries none (the taker hands it to MPCSigner.handleTakeoverMessage).
        session.outbox.add(MPCMessage(newId(), MPCMessagePayload(null, id), messages))
        sessions[id] = session
        flows[id] = Flow(device.id, arrayListOf(id))
        return id
    }

    private fun addDeviceRequest(device: Device, requestId: String) =
        addDeviceRequests[requestId]?.takeIf { it.deviceId == device.id }
            ?: throw BackendError(INVALID_PARAMS, "unknown add-device request $requestId")

    private fun createdKeys(device: Device) = device.keys.values.filter { it.publicKey != null && !it.stopped }

    private fun keysOf(device: Device, filter: (Key) -> Boolean) =
        device.keys.values.filter { !it.stopped && filter(it) }.map { GetAllKeysResponse(it.keyId, it.algorithm.name, it.confirmed) }

    /** A device's keys are 2-of-2: the device (under its id) and the cloud cosigner. */
    private fun players(deviceId: String) = listOf(MPCPlayer(MPCPlayerType.MOBILE, deviceId), cosigner.player)

    private fun newId() = UUID.randomUUID().toString()

    private companion object {
        /** Keys do not expire. */
        const val KEY_TTL = 0L

        const val INVALID_REQUEST = -32600
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
    }
}
