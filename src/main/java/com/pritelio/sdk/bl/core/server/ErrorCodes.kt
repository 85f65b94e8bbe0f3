/*
 * Integer codes for incomplete wallet, device or backup setup, an unexpected physical device id
 * and the per-wallet device limit.
 */
package com.pritelio.sdk.bl.core.server

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming the class.
 */
@Keep
class ErrorCodes {
    companion object {
        const val INCOMPLETE_WALLET_SETUP = 1000
        const val INCOMPLETE_BACKUP = 1002
        const val INCOMPLETE_DEVICE_SETUP = 1001
        const val UNEXPECTED_PHYSICAL_DEVICE_ID = 1004
        const val MAX_DEVICES_PER_WALLET_REACHED = 1006
    }
}
