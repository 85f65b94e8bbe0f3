package com.pritelio.sdk.adddevice

import androidx.annotation.Keep

/**
 * Progress of joining an existing wallet, as reported in join-wallet events.
 */
@Keep
enum class JoinWalletStatus {
    ADD_DEVICE_SETUP_REQUESTED,
    PROVISIONER_FOUND,
}
