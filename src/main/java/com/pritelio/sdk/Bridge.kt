package com.pritelio.sdk

import androidx.annotation.Keep

/**
 * The host bridge (e.g. a cross-platform wrapper) the SDK runs under, sent as the "bridge" header.
 */
@Keep
data class Bridge(val name: String, val version: String) {
    fun toMap(): Map<String, String> = mapOf("name" to name, "version" to version)
}
