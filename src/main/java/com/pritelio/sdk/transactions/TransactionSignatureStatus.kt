/*
 * Named states a transaction signature can report, kept through code shrinking by @Keep.
 */
package com.pritelio.sdk.transactions

import androidx.annotation.Keep

@Keep
enum class TransactionSignatureStatus {
  PENDING,
  STARTED,
  COMPLETED,
  TIMEOUT,
  ERROR,
  STOPPED,
}
