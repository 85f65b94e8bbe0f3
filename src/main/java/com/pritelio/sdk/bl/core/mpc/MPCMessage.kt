package com.pritelio.sdk.bl.core.mpc

import com.google.gson.Gson
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.sdk.bl.core.storage.models.Transaction

/**
 * An MPC protocol message from the backend (a poll result): [payload] names the round ([MPCMessagePayload.phase]),
 * [messages] holds the other players' signed round outputs keyed by their MPC player id, and
 * signing rounds carry the [mpcTransaction].
 */
data class MPCMessage(
    val id: String? = null,
    val payload: MPCMessagePayload? = null,
    val messages: Map<String, MPCMessageData>? = null,
    val mpcTransaction: Transaction? = null
) {
    /** A message can be handled when it has its id and names its phase. */
    val isValid: Boolean
        get() = !id.isNullOrEmpty() && payload?.phase != null
}

/**
 * The round an [MPCMessage] belongs to: [transaction] is the flow's id (the key id in setup, the
 * transaction id in signing); setup and add-device rounds also give the key ids, players, threshold
 * [t], [ttl] and [algorithm] ([com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm.index]).
 */
data class MPCMessagePayload(
    val phase: Phase? = null,
    val transaction: String? = null,
    val keyId: String = "",
    val newKeyId: String = "",
    val players: List<MPCPlayer> = emptyList(),
    val newPlayers: List<MPCPlayer> = emptyList(),
    val t: Long = 0L,
    val ttl: Long = 0L,
    val algorithm: Int = 0
)

/**
 * One player's round output inside an [MPCMessage]: its [sender] (MPC player id, the same as its key
 * in [MPCMessage.messages]) of [senderType], the message [version], the field of the round, and
 * [signature]: hex SHA256withECDSA by the sender's certified key over [signedContent].
 */
data class MPCMessageData(
    val sender: String? = null,
    val senderType: MPCPlayerType? = null,
    val version: Int? = null,
    val cmpShares: CMPShares? = null,
    val cmpCommitments: CMPCommitments? = null,
    val cmpDecommitments: CMPDecommitments? = null,
    val cmpProofs: CMPProofs? = null,
    val largeFactorsProofs: CMPLargeFactorsProofs? = null,
    val cmpMtaRequests: CMPMTARequests? = null,
    val cmpMTAResponses: CMPMTAResponses? = null,
    val cmpDeltas: CMPDeltas? = null,
    val cmpSignatures: CMPGetSignature? = null,
    val eddsaCommitments: MPCEDDSACommitment? = null,
    val mpcEDDSADecommitments: MPCEDDSADecommitments? = null,
    val mpcEDDSASi: MPCEDDSASi? = null,
    val playerShares: MPCPlayerShares? = null,
    val chaincode: MPCChainCode? = null,
    val signature: String? = null
) {
    /** What [signature] signs: this message's JSON (Gson) without the signature. */
    fun signedContent(): String = gson.toJson(copy(signature = null))

    private companion object {
        val gson = Gson()
    }
}

/** A takeover's cloud player shares: hex of each share encrypted to the takeover key, by player key. */
data class MPCPlayerShares(val playerShares: Map<String, String>? = null) {
    fun isValid() = !playerShares.isNullOrEmpty()
}

/** The key's chain code that a takeover message carries. */
data class MPCChainCode(val chaincode: String? = null)
