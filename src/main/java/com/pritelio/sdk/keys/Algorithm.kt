package com.pritelio.sdk.keys

import androidx.annotation.Keep

/**
 * The signature algorithms of the SDK's keys.
 */
@Keep
enum class Algorithm {
  ECDSA_SECP256K1,
  EDDSA_ED25519,
}
