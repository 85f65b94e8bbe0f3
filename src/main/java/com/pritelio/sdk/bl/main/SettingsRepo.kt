package com.pritelio.sdk.bl.main

import android.content.Context
import com.pritelio.sdk.Bridge
import com.pritelio.sdk.bl.core.MultiDeviceManager

/**
 * The SDK's own settings: its version, the host bridge, and the migrations run while it is up.
 */
object SettingsRepo {
    private val VERSION = listOf(1, 0, 0)

    @Volatile
    private var bridge: Bridge? = null

    /** The SDK version, its parts joined by [separator]. */
    fun getVersionString(separator: String): String = VERSION.joinToString(separator)

    /** Set by a host bridge that wraps the SDK; null when the SDK is used directly. */
    fun setBridgeDetails(bridge: Bridge?) {
        this.bridge = bridge
    }

    fun getBridgeDetails(): Bridge? = bridge

    /**
     * Forces every registered device to download its service certificates again.
     */
    fun runRuntimeMigrations(context: Context) {
        MultiDeviceManager.instance.resetDownloadedServiceCertificates(context)
    }
}
