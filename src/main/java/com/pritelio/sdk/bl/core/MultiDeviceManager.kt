package com.pritelio.sdk.bl.core

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.client.preferences.base.StringSetPreference
import com.pritelio.client.preferences.base.TimedPreference
import com.pritelio.client.preferences.preferences.BooleanPreference
import com.pritelio.client.preferences.preferences.LongPreference
import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.core.environment.EnvironmentProvider
import com.pritelio.sdk.bl.core.extensions.Uuid
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.preferences.SignatureVerifier
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.SettingsRepo
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Keeps track of the device ids registered on this physical device
 * and allows actions across them, such as service certificate state and users status
 */
class MultiDeviceManager: CoroutineScope {
    private val ioContext: CoroutineContext = Dispatchers.IO
    companion object {
        @JvmStatic
        val instance: MultiDeviceManager by lazy { MultiDeviceManager() }
        const val GROUP = "pritelio_ncw_internal_DEVICE"

        @Deprecated("Do no use this. We migrated to a new group prefix for shared prefs inorder to be unique")
        internal const val DEVICE = "DEVICE"

        @VisibleForTesting
        var allowAutoLogin = true

        // The application context given to initialize, for parts that get no context of their own.
        lateinit var appContext: Context

        /**
         * Run migrations that need to happen before multiple device manager is initialized
         */
        fun runPreInitMigrations(){
            Logger.d("There are no pre init migrations to perform")
        }

        /**
         * Initializes the device preferences and the signature verifiers
         */
        @JvmStatic
        fun initialize(context: Context){
            Logger.i("Initializing MultiDeviceManager")
            // Must run before any preference below is created.
            runPreInitMigrations()
            appContext = context.applicationContext ?: context
            with(instance) {
                deviceIds = StringSetPreference(context, GROUP, "deviceIds")
                // Reads 0 when nothing has been stored yet.
                sdkVersionCode = LongPreference(context, GROUP, "applicationVersion", 0L)
                physicalDeviceIdPreference = StringPreference(context, GROUP, "physicalDeviceId", "")
                // Once in a 7 days we force update of certificates
                updatedCertificates = TimedPreference(context, GROUP,
                    BooleanPreference(context, GROUP, "updatedCertificates", false),
                    TimeUnit.DAYS.toMillis(7), false).apply {
                    // Notify when certificate downloads are expired
                    setOnUpdated{
                        // On expiry this re-runs the runtime migrations with the same context to
                        // force a certificate download. The lambda's result is the expiry flag
                        // itself.
                        val isExpired = this@apply.isExpired()
                        Logger.i("updatedCertificates: isExpired:$isExpired")
                        if (isExpired){
                            Logger.i("Force certificates download")
                            SettingsRepo.runRuntimeMigrations(context)
                        }
                        isExpired
                    }
                }
                // The id is generated only when none is stored, so it stays the same across
                // launches and repeated initialize calls. After clear() removes it, the next
                // initialize generates a new one.
                if (physicalDeviceIdPreference.value().isEmpty()){
                    physicalDeviceIdPreference.set(Uuid.generateRandomUUID())
                }
                initializeSignatureVerifiers(context)
            }
        }

    }

    // Persisted list of the device ids registered on this physical device
    private lateinit var deviceIds: StringSetPreference

    /**
     * These lateinit fields are set only by initialize. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var updatedCertificates: TimedPreference<Boolean>
    lateinit var sdkVersionCode: LongPreference
    private lateinit var physicalDeviceIdPreference: StringPreference

    val physicalDeviceId: String
        get() = physicalDeviceIdPreference.value()

    /**
     * Adds the given deviceId to the persisted deviceIds list
     */
    fun addDeviceId(deviceId: String) {
        deviceIds.addItem(deviceId)
    }

    /**
     * Returns all the persisted deviceIds
     */
    fun allDeviceIds(): ArrayList<String> = deviceIds.allItems()

    /**
     * Removes the stored device settings
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun clear() {
        // Each field is checked with isInitialized, so clear() can run before initialize, or after
        // a partial one, without throwing.
        if (this::deviceIds.isInitialized) {
            deviceIds.remove()
        }
        if (this::physicalDeviceIdPreference.isInitialized) {
            physicalDeviceIdPreference.remove()
        }
        if (this::sdkVersionCode.isInitialized) {
            sdkVersionCode.remove()
        }
        if (this::updatedCertificates.isInitialized) {
            updatedCertificates.remove()
        }
    }

    /**
     * Checks whether the given device, or any of the devices if none is given, has downloaded ServiceCertificates
     **/
    fun hasDownloadedServiceCertificates(context: Context, deviceId: String? = null): Boolean{
        // A null or empty deviceId both mean all registered devices. With no registered devices
        // the result is false.
        return if (!deviceId.isNullOrEmpty()) {
            StorageManager.get(context, deviceId).isDownloadedServiceCertificates().value()
        } else {
            allDeviceIds().any {
                StorageManager.get(context, it).isDownloadedServiceCertificates().value()
            }
        }
    }

    @VisibleForTesting
    fun initializeSignatureVerifiers(context: Context){
        // The same converter is shared across the SignatureVerifiers
        val converter = FullKeyDataConverter()
        // Create a verifier per certificate type and environment
        CertificateType.values().forEach { certificateType ->
            EnvironmentProvider.instance.forEachEnvironment {
                // Verifiers are keyed by environment inside each certificate type, and their
                // storage key is "<type name>-<env>". Calling this again replaces the existing map
                // entries.
                certificateType.signatureVerifiers[it.env()] =
                    SignatureVerifier(
                        context,
                        GROUP,
                        "${certificateType.name}-${it.env()}",
                        "ServiceCertificate",
                        converter
                    )
            }
        }
    }

    /**
     * Removes the given deviceId and clears its storage if it is already registered
     */
    fun removeDeviceId(context: Context, deviceId: String) {
        // Ids that were never registered are ignored. The id is dropped from the persisted list
        // before its storage is cleared.
        if (deviceIds.allItems().contains(deviceId)) {
            // Such deviceId already exists in the system. Clearing.
            this.deviceIds.removeItem(deviceId)
            Logger.i("$deviceId already exists in the system. Clearing.")
            StorageManager.get(context, deviceId).clear()
            StorageManager.clear(deviceId, true)
            IncomingMessagesManager.remove(deviceId)
        }
    }

    /**
     * Reset downloadedServiceCertificates state of the given deviceId, or of all devices if it is missing,
     * forcing fetching service certificates.
     **/
    fun resetDownloadedServiceCertificates(context: Context, deviceId: String? = null){
        if(!deviceId.isNullOrEmpty()) {
            StorageManager.get(context, deviceId).isDownloadedServiceCertificates().set(false)
        } else {
            allDeviceIds().forEach {
                StorageManager.get(context, it).isDownloadedServiceCertificates().set(false)
            }
        }
    }

    /**
     * Shows all the users status
     */
    fun usersStatus(context: Context): String {
        return buildString {
            // One try wraps the whole loop, so the first failing device stops it. Sections already
            // appended are still returned.
            try {
                allDeviceIds().forEachIndexed { index, deviceId ->
                    append("\n#### Device $index ####\n${StorageManager.get(context, deviceId).userState()}")
                }
            } catch (e: Exception) {
                Logger.e(e, "Failed to get usersStatus")
            }
        }
    }

    /**
     * Coroutines launched from this scope run on Dispatchers.IO. The context holds no Job, so the
     * scope itself cannot be cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = ioContext
}
