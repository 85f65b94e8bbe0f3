/*
 * Keeps each device's registration state as typed preference objects over one SharedPreferences
 * file per device id, and its keys in a KeyStorage over a second file with a "_keys" suffix.
 * Instances come only from [get], which caches one per device id under a lock, so every caller for
 * a device shares the same preference objects. The instance clear() wipes the state file but keeps
 * the keys and the cached instance. The companion clear() drops the cached instance, leaves the
 * state file alone, and clears the keys only when asked.
 */
package com.pritelio.sdk.bl.core.storage

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.pritelio.client.preferences.preferences.BooleanPreference
import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.Status
import com.pritelio.sdk.bl.core.server.HeaderProvider
import com.pritelio.sdk.keys.Algorithm

/**
 * The stored state of one device id: its registration progress, keys and settings, kept in the
 * SharedPreferences file "pritelio_ncw_internal_<deviceId>" (keys in "..._keys").
 * One instance per device id, from [get].
 */
class StorageManager private constructor(val context: Context, val deviceId: String) : HeaderProvider {
    /**
     * Every preference below uses this file name. KeyStorage adds "_keys", so clearing this file
     * never touches the keys.
     */
    private val group = "pritelio_ncw_internal_$deviceId"

    /**
     * Null both when nothing is stored and when the stored JSON parses to null.
     */
    val status = ObjectPreference<Status?>(context, group, "status", null, Status::class.java)
    val mpcBackupRecoveryMode = ObjectPreference(
        context, group, "mpcBackupRecoveryMode", RecoveryMode.fromSettings(false, false), RecoveryMode::class.java
    )
    val startedRegistration = BooleanPreference(context, group, "startedRegistration", false)
    /**
     * The TypeToken keeps the Set's element type, which a plain class literal would lose, so Gson
     * can rebuild Algorithm values.
     */
    val algorithms = ObjectPreference<Set<Algorithm>>(
        context, group, "algorithms", emptySet(), object : TypeToken<Set<Algorithm>>() {}.type
    )
    private val downloadedServiceCertificates = BooleanPreference(context, group, "isDownloadedServiceCertificates", false)
    val csrRequest = StringPreference(context, group, "csrRequest", "")
    val isEnrolledPlayer = BooleanPreference(context, group, "isEnrolledPlayer", false)
    val isDownloadedBackupKey = BooleanPreference(context, group, "isDownloadedBackupKey", false)
    val passphrase = StringPreference(context, group, "passphrase", "")
    val requestedMpcAddDevice = BooleanPreference(context, group, "requestedMpcAddDevice", false)
    val requestedMpcSetup = BooleanPreference(context, group, "requestedMpcSetup", false)
    /**
     * Kept as a JSON string through ObjectPreference, and reads "" when nothing is stored.
     */
    val addDeviceRequestId = ObjectPreference(context, group, "addDeviceRequestId", "", String::class.java)
    /** The device's player key pair (written by KeyedSignatureProvider). */
    val playerKey = StringPreference(context, group, "playerKey", "")
    /** The environment the device registered in (EnvironmentProvider.initEnvironment). */
    val environment = StringPreference(context, group, "environment", "")
    /**
     * Its own file, so the instance clear() leaves the keys in place; only the companion clear
     * with clearKeyStorage removes them.
     */
    val keyStorage = KeyStorage(context, "${group}_keys")

    fun isDownloadedServiceCertificates(): BooleanPreference = downloadedServiceCertificates

    override fun context(): Context = context

    override fun deviceId(): String = deviceId

    /** A readable report of this device's stored state (no secrets). */
    fun userState(): String = buildString {
        append("deviceId: $deviceId\n")
        append("environment: ${environment.value()}\n")
        append("status: ${status.valueOrDefault()?.deviceStatus}\n")
        append("startedRegistration: ${startedRegistration.value()}\n")
        append("algorithms: ${algorithms.valueOrDefault()}\n")
        append("recoveryMode: ${mpcBackupRecoveryMode.valueOrDefault()}\n")
        append("isDownloadedServiceCertificates: ${downloadedServiceCertificates.value()}\n")
        append("isEnrolledPlayer: ${isEnrolledPlayer.value()}\n")
        append("isDownloadedBackupKey: ${isDownloadedBackupKey.value()}\n")
        append("requestedMpcSetup: ${requestedMpcSetup.value()}\n")
        append("requestedMpcAddDevice: ${requestedMpcAddDevice.value()}\n")
    }

    /** Removes every stored value of this device except its keys. */
    fun clear() {
        // apply() commits in memory at once and writes to disk in the background; this instance
        // stays in the cache.
        context.getSharedPreferences(group, Context.MODE_PRIVATE).edit().clear().apply()
    }

    companion object {
        private val instances = HashMap<String, StorageManager>()

        @JvmStatic
        operator fun get(context: Context, deviceId: String): StorageManager = synchronized(instances) {
            // The first call for a device id fixes the context, and later calls with any context
            // get that same instance. The application context is kept when there is one.
            instances.getOrPut(deviceId) { StorageManager(context.applicationContext ?: context, deviceId) }
        }

        /**
         * Forgets the instance of [deviceId]; with [clearKeyStorage] the device's keys are removed too.
         */
        @JvmStatic
        fun clear(deviceId: String, clearKeyStorage: Boolean = false) {
            val removed = synchronized(instances) { instances.remove(deviceId) }
            if (clearKeyStorage) {
                // removed is null when no instance was cached for deviceId, and then no keys are
                // cleared even with clearKeyStorage.
                removed?.keyStorage?.clear()
            }
        }
    }
}
