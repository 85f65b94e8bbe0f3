// Stands in for the native MPC library (com.pritelio.client.mpcwrapper), which cannot be had.
package com.pritelio.client.mpcwrapper.models

import java.nio.ByteBuffer
import java.security.MessageDigest

enum class MPCPlayerType { MOBILE, ENDUSER, CLOUD, NONE }

/** A player of a key as the server names it. */
data class MPCPlayer(val type: MPCPlayerType = MPCPlayerType.NONE, val playerId: String = "") {

    /** A cloud player's MPC id is bound to the key: the first 8 bytes (made positive) of SHA-256(keyId, playerId). */
    fun getCloudPlayerId(keyId: String): Long {
        val digest = MessageDigest.getInstance("SHA-256").digest("$keyId\u0000$playerId".toByteArray())
        return ByteBuffer.wrap(digest).long and Long.MAX_VALUE
    }
}

/** The MPC player ids of a key, in list order: mobile and end-user players by playerId, cloud players by their cloud id, NONE dropped. */
fun Iterable<MPCPlayer>.toPlayerIds(keyId: String): List<String> = mapNotNull {
    when (it.type) {
        MPCPlayerType.MOBILE, MPCPlayerType.ENDUSER -> it.playerId
        MPCPlayerType.CLOUD -> it.getCloudPlayerId(keyId).toString()
        MPCPlayerType.NONE -> null
    }
}
