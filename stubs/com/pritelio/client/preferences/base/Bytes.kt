// Stands in for the outside preferences library (com.pritelio.client.preferences), which cannot be had:
// its hex and byte helpers.
package com.pritelio.client.preferences.base

/** Decodes a hex string (two digits per byte, either case). */
fun fromHexString(hex: String): ByteArray {
    require(hex.length % 2 == 0) { "hex string of odd length" }
    return ByteArray(hex.length / 2) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
}

/** Encodes as lowercase hex, two digits per byte. */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

/** Overwrites every byte with zero and returns the same array. */
fun zeroBytes(bytes: ByteArray): ByteArray {
    bytes.fill(0)
    return bytes
}

fun isZeroBytes(bytes: ByteArray): Boolean = bytes.all { it.toInt() == 0 }
