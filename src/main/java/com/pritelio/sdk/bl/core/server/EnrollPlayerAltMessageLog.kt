/*
 * Builds the handleOutgoingMessage debug text from device id, body and error only when invoked.
 */
package com.pritelio.sdk.bl.core.server

internal class EnrollPlayerAltMessageLog(
  private val deviceId: String,
  private val responseBody: String?,
  private val errorMessage: String?
) :
  (() -> String) {
  override fun invoke(): String = "$deviceId - handleOutgoingMessage responseBody:${responseBody} errorMessage:${errorMessage}"
}
