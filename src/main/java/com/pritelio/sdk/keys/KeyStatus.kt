/*
 * Named states a key can report; @Keep keeps them through code shrinking.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
enum class KeyStatus {
  INITIATED,
  REQUESTED_SETUP,
  SETUP,
  SETUP_COMPLETE,
  READY,
  STOPPED,
  TIMEOUT,
  ERROR,
}
