/*
 * Holds a key's identifier, algorithm and takeover status, all nullable and mutable. Equality and
 * hashing use only the identifier and algorithm.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
data class KeyTakeover(var keyId: String? = null, var algorithm: Algorithm? = null, var keyTakeoverStatus: KeyTakeoverStatus? = null) {

  /**
   * keyTakeoverStatus is left out of the comparison, so two takeovers that differ only in status
   * are equal, which matches hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other)
      return true
    if (javaClass != other?.javaClass)
      return false
    other as KeyTakeover
    if (keyId != other.keyId)
      return false
    if (algorithm !== other.algorithm)
      return false
    return true
  }

  override fun hashCode(): Int {
    var result = keyId?.hashCode() ?: 0
    // For example, a null keyId with a null algorithm gives 31*0+0 = 0.
    result = 31 * result + (algorithm?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "(keyId='$keyId', algorithm=$algorithm, fullKeyStatus=$keyTakeoverStatus)"
  }
}
