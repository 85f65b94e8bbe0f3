package com.pritelio.sdk.bl.core.mpc

import com.google.gson.Gson
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider

/**
 * This player's answer to a round: [playerId] (its MPC player id), the flow's [transaction], the
 * [phase] that follows, the round output [data] (keyed by receiving player id) and the [players] it
 * was computed for.
 */
class MPCResponse(
    val playerId: String,
    val transaction: String,
    val phase: Phase,
    val data: Map<String, Any?>,
    val players: Array<String>? = null
) {
    override fun toString() = "MPCResponse(playerId=$playerId, transaction=$transaction, phase=$phase, data=$data, players=${players?.toList()})"
}

/** A response as it is broadcast: the [payload] and [signature], hex SHA256withECDSA over the payload's JSON (Gson). */
data class PayloadResponse(val payload: MPCResponse, val signature: String? = null) {
    /** This response signed with the device's player key. */
    fun signed(signatureProvider: KeyedSignatureProvider): PayloadResponse =
        copy(signature = signatureProvider.sign(gson.toJson(payload).toByteArray()).toHexString())

    private companion object {
        val gson = Gson()
    }
}

/** The body of broadcastMPCMessage: the signed response [msg]. */
data class MPCBroadcastMessage(val msg: PayloadResponse)
