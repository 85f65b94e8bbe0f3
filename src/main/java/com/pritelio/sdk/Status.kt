package com.pritelio.sdk

import androidx.annotation.Keep

/**
 * A device's registration status as stored for it.
 */
@Keep
data class Status(val deviceStatus: DeviceStatus)
