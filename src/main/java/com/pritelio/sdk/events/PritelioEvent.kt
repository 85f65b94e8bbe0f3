package com.pritelio.sdk.events

import androidx.annotation.Keep
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.keys.Algorithm

/**
 * What the SDK reports to the host's [PritelioEventHandler].
 */
@Keep
sealed class PritelioEvent {
    abstract val deviceId: String

    /** A key (or, with no key id yet, an algorithm) reached [status]. */
    data class KeyStatusEvent(
        override val deviceId: String,
        val keyDescriptor: KeyDescriptor?,
        val status: KeyStatus,
        val error: PritelioError?,
    ) : PritelioEvent()

    /** The join-wallet flow of [requestId] reached [status]. */
    data class JoinWalletEvent(
        override val deviceId: String,
        val requestId: String,
        val algorithms: Set<Algorithm>,
        val status: JoinWalletStatus,
    ) : PritelioEvent()
}
