package com.pritelio.sdk.events

import androidx.annotation.Keep

/**
 * Why a key or join-wallet flow failed; carried by the events the host receives.
 */
@Keep
enum class PritelioError {
    MissingKeyOnDevice,
    UnknownAlgorithm,
    InvalidAddDeviceSetupData,
    FailedToJoinWallet,
    JoinWalletTimeout,
    FailedToRequestKey,
    FailedToCreateKey,
}
