package com.pritelio.sdk.bl.core.storage.models

import com.google.gson.Gson
import com.pritelio.client.mpcwrapper.models.MPCPlayer

/**
 * A transaction to sign, as the signing MPC messages carry it: its [id], the key that signs it
 * ([keyId]; signer discovery names the candidate keys in [discoveryKeyIds] instead), the signing
 * [players], and what is signed ([transactionMetaData], [metaDataJson]).
 */
data class Transaction(
    val id: String = "",
    val keyId: String = "",
    var deviceId: String? = null,
    val players: List<MPCPlayer> = emptyList(),
    val discoveryKeyIds: List<String> = emptyList(),
    val metaDataJson: String = "",
    val transactionMetaData: TransactionMetaData = TransactionMetaData()
) {
    /** The outcome of [validate]: [message] says what is missing. */
    data class Validation(val valid: Boolean, val message: String? = null) {
        fun isValid() = valid
    }

    /** Valid when it names its id and the key to sign with (or the keys to discover). */
    fun validate(): Validation = when {
        id.isEmpty() -> Validation(false, "missing transaction id")
        keyId.isEmpty() && discoveryKeyIds.isEmpty() -> Validation(false, "missing key id of transaction $id")
        else -> Validation(true)
    }
}

/**
 * What a transaction signs: the [payloads] (hex hashes), each with its derivation path in
 * [paths], under the key's [chainCode]. The serialized forms are what the MPC library takes.
 */
data class TransactionMetaData(
    val chainCode: String = "",
    val payloads: List<String> = emptyList(),
    val paths: List<List<Int>> = emptyList()
) {
    fun serializedChainCode(): String = chainCode

    fun serializedPayloads(): String = gson.toJson(payloads)

    fun serializedPaths(): String = gson.toJson(paths)

    private companion object {
        val gson = Gson()
    }
}
