/*
 * Registration states a stored device Status can hold; INITIALIZED is the only one.
 */
package com.pritelio.sdk

import androidx.annotation.Keep

@Keep
enum class DeviceStatus {
    INITIALIZED,
}
