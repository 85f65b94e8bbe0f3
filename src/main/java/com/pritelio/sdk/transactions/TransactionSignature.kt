/*
 * Pairs a transaction identifier with its signature status. Equality and hashing cover both
 * fields, so one transaction at two statuses gives two unequal values.
 */
package com.pritelio.sdk.transactions

import androidx.annotation.Keep

@Keep
data class TransactionSignature(var txId: String, var transactionSignatureStatus: TransactionSignatureStatus) {

  override fun equals(other: Any?): Boolean {
    if (this === other)
      return true
    if (javaClass != other?.javaClass)
      return false
    other as TransactionSignature
    if (txId != other.txId)
      return false
    // Identity comparison is enough here, since enum constants are singletons.
    if (transactionSignatureStatus !== other.transactionSignatureStatus)
      return false
    return true
  }

  override fun hashCode(): Int {
    // Enum hashCode is identity-based, so this value can differ between process runs even for
    // equal objects.
    return 31 * txId.hashCode() + transactionSignatureStatus.hashCode()
  }

  override fun toString(): String {
    return "TransactionSigningStatus(keyId='$txId', transactionSignatureStatus=$transactionSignatureStatus)"
  }
}
