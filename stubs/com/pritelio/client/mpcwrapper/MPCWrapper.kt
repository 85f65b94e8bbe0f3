// Stands in for the native MPC library (com.pritelio.client.mpcwrapper), which cannot be had.
// No threshold cryptography: each player keeps a random secret share per key in memory, and every
// value it sends is SHA-256 over canonical inputs (its own secrets and what it received). Two
// instances that pass each other their round outputs end with the same public key and signature.
package com.pritelio.client.mpcwrapper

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
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * One MPC player ([player]). Every round returns a map keyed by the receiving player ids, or an
 * error result {"error": message, "errorCode": code} when its input does not check out.
 */
class MPCWrapper(private val player: MPCPlayer) {

    private class Failure(val code: Int, message: String) : Exception(message)

    /** A flow in progress: who plays, this player's secret for it, and what it received per round. */
    private open class Session(val id: String, val self: String, players: Collection<String>, val secret: ByteArray) {
        val players = players.toSortedSet().toList()
        val received = HashMap<String, Map<String, String>>()
    }

    private class Setup(
        keyId: String, self: String, players: Collection<String>, secret: ByteArray,
        val tenantId: String, val t: Long, val ttl: Long, val algorithm: Int, val pubkey: String?
    ) : Session(keyId, self, players, secret)

    private class Key(val players: List<String>, val secret: ByteArray, val pubkey: String, val algorithm: Int)

    /** [secret] is the signing nonce; [data] binds what is signed. */
    private class Signing(
        txId: String, self: String, players: Collection<String>, secret: ByteArray,
        val key: Key, val eddsa: Boolean, val data: String
    ) : Session(txId, self, players, secret) {
        var r = ""
        var partial = ""
    }

    private val random = SecureRandom()
    private val setups = ConcurrentHashMap<String, Setup>()
    private val keys = ConcurrentHashMap<String, Key>()
    private val signings = ConcurrentHashMap<String, Signing>()
    private val data = ConcurrentHashMap<Pair<String, String>, String>()

    // ---- key setup: commitments -> decommitments -> proofs -> large factors proofs -> secret

    fun generateSetupCommitments(
        keyId: String, tenantId: String, players: Array<String>, t: Long, ttl: Long, algorithm: Int
    ) = attempt {
        begin(Setup(keyId, selfId(keyId), players.toList(), fresh(), tenantId, t, ttl, algorithm, null))
    }

    fun storeSetupCommitments(keyId: String, commitments: Array<CMPCommitments>) = attempt {
        val s = setup(keyId)
        receive(s, COMMITMENTS, null, commitments.map { it.keyId to it.commitments })
        toOthers(s) { publicShare(s) }
    }

    fun generateSetupProofs(keyId: String, decommitments: Array<CMPDecommitments>) = attempt {
        val s = setup(keyId)
        val shares = receive(s, DECOMMITMENTS, COMMITMENTS, decommitments.map { it.keyId to it.decommitments })
        verify(s, shares) { j, share -> sha("setup-commitment", keyId, j, s.self, share) == s.received.getValue(COMMITMENTS)[j] }
        toOthers(s) { p -> sha("setup-proof", keyId, s.self, p, publicShare(s), shares.getValue(p)) }
    }

    fun verifySetupProofs(keyId: String, proofs: Array<CMPProofs>) = attempt {
        val s = setup(keyId)
        val got = receive(s, PROOFS, DECOMMITMENTS, proofs.map { it.keyId to it.proofs })
        val shares = s.received.getValue(DECOMMITMENTS)
        verify(s, got) { j, proof -> proof == sha("setup-proof", keyId, j, s.self, shares.getValue(j), publicShare(s)) }
        toOthers(s) { p -> sha("large-factors-proof", keyId, s.self, p, publicShare(s), shares.getValue(p)) }
    }

    fun createCMPSecret(keyId: String, proofs: Array<CMPLargeFactorsProofs>) = attempt {
        val s = setup(keyId)
        val got = receive(s, LARGE_FACTORS_PROOFS, PROOFS, proofs.map { it.keyId to it.proofs })
        val shares = s.received.getValue(DECOMMITMENTS) + (s.self to publicShare(s))
        verify(s, got) { j, proof -> proof == sha("large-factors-proof", keyId, j, s.self, shares.getValue(j), publicShare(s)) }
        // A fresh key's public key comes from all public shares; a key made by adding a user keeps the old one.
        val pubkey = s.pubkey ?: sha("public-key", keyId, s.algorithm, canonical(shares))
        keys[keyId] = Key(s.players, s.secret, pubkey, s.algorithm)
        setups.remove(keyId)
        data[AUXILIARY_KEYS to keyId] = Gson().toJson(shares.toSortedMap())
        data[METADATA to keyId] = Gson().toJson(
            mapOf("tenantId" to s.tenantId, "players" to s.players, "t" to s.t, "ttl" to s.ttl, "algorithm" to s.algorithm)
        )
        hashMapOf("pubkey" to pubkey, "privkey" to hex(s.secret), "algorithm" to s.algorithm)
    }

    /** What createCMPSecret kept for the key under [namespace] ("auxiliary_keys" or "metadata"), as JSON. */
    fun loadData(namespace: String, id: String): String? = data[namespace to id]

    fun cancelKeyCreation(keyId: String) {
        setups.remove(keyId)
    }

    // ---- add user: the key's players hand out shares of a new key; each new player starts its setup from them

    fun addDeviceRequest(
        keyId: String, newKeyId: String, tenantId: String, players: Array<String>,
        t: Long, ttl: Long, algorithm: Int, cppAlgorithm: Int
    ) = attempt {
        val key = keys[keyId] ?: throw Failure(UNKNOWN, "unknown key $keyId")
        if (key.algorithm != cppAlgorithm) throw Failure(INVALID_INPUT, "key $keyId is not of algorithm $cppAlgorithm")
        val self = selfId(keyId)
        hashMapOf(
            "algorithm" to algorithm, "t" to t, "ttl" to ttl, "pubkey" to key.pubkey,
            "shares" to players.toList().associateWith { p -> sha("add-user-share", newKeyId, tenantId, self, p, key.secret) }
        )
    }

    fun cmpAddUser(keyId: String, tenantId: String, shares: Array<CMPShares>, t: Long, ttl: Long, algorithm: Int) = attempt {
        val self = selfId(keyId)
        if (shares.isEmpty()) throw Failure(MISSING_PLAYER, "$keyId: no shares")
        val mine = shares.associate {
            it.keyId to (it.shares[self] ?: throw Failure(MISSING_PLAYER, "$keyId: ${it.keyId} sent no share for $self"))
        }
        val pubkeys = shares.map { it.pubkey }.toSet()
        if (pubkeys.size != 1) throw Failure(VERIFICATION, "$keyId: shares name different public keys")
        val secret = digest("add-user-secret", keyId, canonical(mine))
        val players = shares.flatMap { it.shares.keys }
        begin(Setup(keyId, self, players, secret, tenantId, t, ttl, algorithm, pubkeys.single()))
    }

    // ---- signing. CMP: MTA requests -> MTA responses -> deltas -> partial signatures -> signature;
    // EdDSA: commitments -> decommitments (R) -> s_i -> signature

    fun generateSignatureCommitment(
        keyId: String, txId: String, metaDataJson: String, hashes: String, chainCode: String, dPaths: String,
        players: Array<String>, isCMP: Boolean, isEDDSA: Boolean
    ) = attempt {
        val key = keys[keyId] ?: throw Failure(UNKNOWN, "unknown key $keyId")
        if (!isCMP && !isEDDSA) throw Failure(INVALID_INPUT, "$txId: key $keyId can only sign with CMP ECDSA or EdDSA")
        val self = selfId(keyId)
        if (self !in players) throw Failure(MISSING_PLAYER, "$txId: $self is not among the signers")
        players.firstOrNull { it !in key.players }?.let { throw Failure(INVALID_INPUT, "$txId: $it is not a player of $keyId") }
        val data = sha("signing-data", keyId, txId, metaDataJson, hashes, chainCode, dPaths)
        val s = Signing(txId, self, players.toList(), fresh(), key, isEDDSA, data)
        signings[txId] = s
        val tag = if (isEDDSA) "eddsa-commitment" else "mta-request"
        toOthers(s) { p -> sha(tag, txId, self, p, point(s)) }
    }

    fun onCMPMTAMessage(txId: String, requests: Array<CMPMTARequests>) = attempt {
        val s = signing(txId, false)
        val got = receive(s, MTA_REQUESTS, null, requests.map { it.keyId to it.requests })
        toOthers(s) { p -> sha("mta-response", txId, s.self, p, s.key.secret, s.secret, got.getValue(p)) }
    }

    fun onCMPMTAMessageReply(txId: String, responses: Array<CMPMTAResponses>) = attempt {
        val s = signing(txId, false)
        receive(s, MTA_RESPONSES, MTA_REQUESTS, responses.map { it.keyId to it.responses })
        toOthers(s) { point(s) }
    }

    fun getSis(txId: String, deltas: Array<CMPDeltas>) = attempt {
        val s = signing(txId, false)
        val points = receive(s, DELTAS, MTA_RESPONSES, deltas.map { it.keyId to it.deltas })
        verify(s, points) { j, point -> sha("mta-request", txId, j, s.self, point) == s.received.getValue(MTA_REQUESTS)[j] }
        // R here is a hash over the sorted nonce points of all signers, whereas real ECDSA and
        // EdDSA signing derive R as a curve point from the nonces; it only has to come out the
        // same on every player that received the same points.
        s.r = sha("R", canonical(points + (s.self to point(s))))
        s.partial = sha("partial-signature", s.key.secret, s.secret, s.r, s.data, canonical(s.received.getValue(MTA_RESPONSES)))
        toOthers(s) { s.partial }
    }

    fun getCMPSignature(txId: String, signatures: Array<CMPGetSignature>) = attempt {
        val s = signing(txId, false)
        finish(s, receive(s, PARTIALS, DELTAS, signatures.map { it.keyId to it.signatures }))
    }

    fun storeEddsaSignatureCommitments(txId: String, commitments: Array<MPCEDDSACommitment>, version: Int) = attempt {
        if (version < MPC_MIN_VERSION || version > MPC_PROTOCOL_VERSION) throw Failure(INVALID_INPUT, "$txId: unsupported version $version")
        val s = signing(txId, true)
        receive(s, COMMITMENTS, null, commitments.map { it.keyId to it.commitments })
        toOthers(s) { point(s) }
    }

    fun onRBroadcast(txId: String, decommitments: Array<MPCEDDSADecommitments>) = attempt {
        val s = signing(txId, true)
        val points = receive(s, DECOMMITMENTS, COMMITMENTS, decommitments.map { it.keyId to it.decommitments })
        verify(s, points) { j, point -> sha("eddsa-commitment", txId, j, s.self, point) == s.received.getValue(COMMITMENTS)[j] }
        s.r = sha("R", canonical(points + (s.self to point(s))))
        s.partial = sha("s_i", s.key.secret, s.secret, s.r, s.data)
        toOthers(s) { s.partial }
    }

    fun onSBroadcast(txId: String, sis: Array<MPCEDDSASi>) = attempt {
        val s = signing(txId, true)
        finish(s, receive(s, PARTIALS, DECOMMITMENTS, sis.map { it.keyId to it.sis }))
    }

    fun cancelSigning(txId: String) {
        signings.remove(txId)
    }

    /** Forgets every key, flow and stored data of this player. */
    fun destroyRefs() {
        keys.values.forEach { it.secret.fill(0) }
        keys.clear()
        setups.clear()
        signings.clear()
        data.clear()
    }

    // ---- helpers

    private inline fun attempt(block: () -> HashMap<String, Any>): HashMap<String, Any> =
        try {
            block()
        } catch (e: Failure) {
            hashMapOf("error" to e.message.orEmpty(), "errorCode" to e.code)
        }

    /** This player's id in [keyId]: a cloud player's id is bound to the key. */
    private fun selfId(keyId: String) =
        if (player.type == MPCPlayerType.CLOUD) player.getCloudPlayerId(keyId).toString() else player.playerId

    private fun begin(s: Setup): HashMap<String, Any> {
        if (s.self !in s.players) throw Failure(MISSING_PLAYER, "${s.id}: ${s.self} is not among the players")
        setups[s.id] = s
        return toOthers(s) { p -> sha("setup-commitment", s.id, s.self, p, publicShare(s)) }
    }

    private fun setup(keyId: String) = setups[keyId] ?: throw Failure(UNKNOWN, "no key setup for $keyId")

    private fun signing(txId: String, eddsa: Boolean): Signing {
        val s = signings[txId] ?: throw Failure(UNKNOWN, "no signing for $txId")
        if (s.eddsa != eddsa) throw Failure(INVALID_INPUT, "$txId is ${if (s.eddsa) "an EdDSA" else "a CMP"} signing")
        return s
    }

    /**
     * Keeps, as [round] of [s], the value each other player addressed to this one. [after] names
     * the round that must have come before.
     */
    private fun receive(s: Session, round: String, after: String?, messages: List<Pair<String, Map<String, String>>>): Map<String, String> {
        if (after != null && after !in s.received) throw Failure(UNKNOWN, "${s.id}: $round before $after")
        val got = HashMap<String, String>()
        for ((sender, values) in messages) {
            if (sender == s.self) continue
            if (sender !in s.players) throw Failure(INVALID_INPUT, "${s.id}: $sender is not a player")
            got[sender] = values[s.self] ?: throw Failure(MISSING_PLAYER, "${s.id}: $sender sent no $round for ${s.self}")
        }
        s.players.firstOrNull { it != s.self && it !in got }?.let { throw Failure(MISSING_PLAYER, "${s.id}: no $round from $it") }
        s.received[round] = got
        return got
    }

    /** Fails unless [check] holds for what each player sent (e.g. a decommitment matching its commitment). */
    private fun verify(s: Session, got: Map<String, String>, check: (String, String) -> Boolean) {
        for ((j, value) in got) {
            if (!check(j, value)) throw Failure(VERIFICATION, "${s.id}: what $j sent does not match its earlier message")
        }
    }

    private fun finish(s: Signing, partials: Map<String, String>): HashMap<String, Any> {
        // The signature here is a SHA-256 hex digest over the public key, R, the signing data and
        // every partial in sorted order, so players with the same inputs agree on it, but no ECDSA
        // or EdDSA verifier accepts it, unlike the real library, whose signing yields a signature
        // of the key's scheme that verifies against its public key.
        val signature = sha("signature", s.key.pubkey, s.r, s.data, canonical(partials + (s.self to s.partial)))
        signings.remove(s.id)
        return hashMapOf("signature" to signature)
    }

    private fun toOthers(s: Session, value: (String) -> String): HashMap<String, Any> =
        HashMap(s.players.filter { it != s.self }.associateWith(value))

    private fun publicShare(s: Session) = sha("public-share", s.id, s.secret)

    private fun point(s: Signing) = sha("nonce-point", s.id, s.secret)

    private fun fresh() = ByteArray(32).also { random.nextBytes(it) }

    private fun canonical(map: Map<String, String>) = map.toSortedMap().entries.joinToString(",") { "${it.key}=${it.value}" }

    /** SHA-256 over the parts, each written as length:text (byte arrays as hex). */
    private fun digest(vararg parts: Any): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (part in parts) {
            val text = if (part is ByteArray) hex(part) else part.toString()
            md.update("${text.length}:$text".toByteArray())
        }
        return md.digest()
    }

    private fun sha(vararg parts: Any) = hex(digest(*parts))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private companion object {
        const val AUXILIARY_KEYS = "auxiliary_keys"
        const val METADATA = "metadata"

        const val COMMITMENTS = "commitments"
        const val DECOMMITMENTS = "decommitments"
        const val PROOFS = "proofs"
        const val LARGE_FACTORS_PROOFS = "largeFactorsProofs"
        const val MTA_REQUESTS = "mtaRequests"
        const val MTA_RESPONSES = "mtaResponses"
        const val DELTAS = "deltas"
        const val PARTIALS = "partialSignatures"

        const val UNKNOWN = 1
        const val MISSING_PLAYER = 2
        const val VERIFICATION = 3
        const val INVALID_INPUT = 4
    }
}
