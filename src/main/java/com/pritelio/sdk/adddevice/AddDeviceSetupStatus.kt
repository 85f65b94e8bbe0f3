package com.pritelio.sdk.adddevice

import androidx.annotation.Keep

/**
 * Status of a polled add-device setup message. A status the SDK does not know parses to null.
 */
@Keep
enum class AddDeviceSetupStatus {
    PROVISIONER_FOUND,
}
