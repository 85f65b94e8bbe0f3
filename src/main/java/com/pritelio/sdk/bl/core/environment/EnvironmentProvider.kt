package com.pritelio.sdk.bl.core.environment

import android.content.Context
import com.pritelio.sdk.bl.core.storage.StorageManager

/**
 * The backend environments a device can register in, and the one in use.
 */
class EnvironmentProvider private constructor() {

    /** The known environments; a host names one by [env] as the envParameter of register. */
    enum class Environment {
        SANDBOX,
        PRODUCTION;

        fun env(): String = name.lowercase()
    }

    /** The environment of the latest registration; service certificates are looked up in it. */
    @Volatile
    var environment: Environment = Environment.SANDBOX
        private set

    /**
     * Makes [envParameter] (one of the [Environment.env] names) the environment in use and stores
     * it for [deviceId]. An unknown name throws IllegalArgumentException.
     */
    fun initEnvironment(context: Context, deviceId: String, envParameter: String) {
        environment = Environment.values().firstOrNull { it.env() == envParameter }
            ?: throw IllegalArgumentException("Unknown environment: $envParameter")
        StorageManager[context, deviceId].environment.set(environment.env())
    }

    fun forEachEnvironment(action: (Environment) -> Unit) {
        Environment.values().forEach(action)
    }

    companion object {
        @JvmStatic
        val instance: EnvironmentProvider by lazy { EnvironmentProvider() }
    }
}
