// Stands in for the native MPC library (com.pritelio.client.mpcwrapper), which cannot be had.
package com.pritelio.client.mpcwrapper.models

// One sender's message of a round. Each map is the sender's round output, keyed by the receiving player id.
// keyId is set by the receiver to the sender's player id (the key its envelope was checked against).

/** Output of MPCWrapper.addDeviceRequest: the sender's shares of the new key for each new player. */
data class CMPShares(
    var keyId: String = "",
    val algorithm: Int = 0,
    val t: Long = 0L,
    val ttl: Long = 0L,
    val pubkey: String = "",
    val shares: Map<String, String> = emptyMap()
)

/** Output of generateSetupCommitments / cmpAddUser. */
data class CMPCommitments(var keyId: String = "", val commitments: Map<String, String> = emptyMap()) {
    fun isValid() = commitments.isNotEmpty()
}

/** Output of storeSetupCommitments. */
data class CMPDecommitments(var keyId: String = "", val decommitments: Map<String, String> = emptyMap()) {
    fun isValid() = decommitments.isNotEmpty()
}

/** Output of generateSetupProofs. */
data class CMPProofs(var keyId: String = "", val proofs: Map<String, String> = emptyMap()) {
    fun isValid() = proofs.isNotEmpty()
}

/** Output of verifySetupProofs. */
data class CMPLargeFactorsProofs(var keyId: String = "", val proofs: Map<String, String> = emptyMap())

/** Output of generateSignatureCommitment for a CMP key. */
data class CMPMTARequests(var keyId: String = "", val requests: Map<String, String> = emptyMap()) {
    fun isValid() = requests.isNotEmpty()
}

/** Output of onCMPMTAMessage. */
data class CMPMTAResponses(var keyId: String = "", val responses: Map<String, String> = emptyMap()) {
    fun isValid() = responses.isNotEmpty()
}

/** Output of onCMPMTAMessageReply. */
data class CMPDeltas(var keyId: String = "", val deltas: Map<String, String> = emptyMap()) {
    fun isValid() = deltas.isNotEmpty()
}

/** Output of getSis. */
data class CMPGetSignature(var keyId: String = "", val signatures: Map<String, String> = emptyMap()) {
    fun isValid() = signatures.isNotEmpty()
}

/** Output of generateSignatureCommitment for an EdDSA key. */
data class MPCEDDSACommitment(var keyId: String = "", val commitments: Map<String, String> = emptyMap()) {
    fun isValid() = commitments.isNotEmpty()
}

/** Output of storeEddsaSignatureCommitments. */
data class MPCEDDSADecommitments(var keyId: String = "", val decommitments: Map<String, String> = emptyMap()) {
    fun isValid() = decommitments.isNotEmpty()
}

/** Output of onRBroadcast. */
data class MPCEDDSASi(var keyId: String = "", val sis: Map<String, String> = emptyMap()) {
    fun isValid() = sis.isNotEmpty()
}
