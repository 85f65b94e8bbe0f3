/*
 * Named states a key takeover can report, including cloud-share request and verification.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
enum class KeyTakeoverStatus {
  INITIATED,
  CLOUD_SHARES_REQUESTED,
  CLOUD_SHARES_VERIFIED,
  SUCCESS,
  TIMEOUT,
  ERROR,
}
