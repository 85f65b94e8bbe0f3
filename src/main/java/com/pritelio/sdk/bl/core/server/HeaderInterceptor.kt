/*
 * Interceptor that writes the SDK version, MPC protocol version, physical device id and platform
 * type into each request's header map in place. It also adds bridge details when they exist, and
 * it always returns null.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.pritelio.sdk.Bridge
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.main.SettingsRepo

class HeaderInterceptor : Interceptor {

    override fun intercept(deviceId: String, request: Request, timeoutCallback: () -> Unit): String? {
        with(request.headers) {
            put("sdkVersion", SettingsRepo.getVersionString("."))
            put("mpcVersion", MPC_PROTOCOL_VERSION.toString())
            put("physicalDeviceId", MultiDeviceManager.instance.physicalDeviceId)
            put("platformType", "Android")
            val bridgeDetails: Bridge? = SettingsRepo.getBridgeDetails()
            // The bridge header is added only when bridge details exist, and it is stored as a map
            // rather than a string.
            if (bridgeDetails != null) {
                put("bridge", bridgeDetails.toMap())
            }
        }
        return null
    }
}
