package com.pritelio.sdk.recover

/**
 * Delegate that provides passphrases when requested by the SDK.
 */
fun interface PritelioPassphraseResolver {

  /**
   * Invoked when the SDK needs a passphrase.
   *
   * Implementations may keep passphrases cached in memory or retrieve them via
   * device-appropriate UI flow. Pass the resolved value to the supplied callback.
   *
   * @param passphraseId Logical identifier of the passphrase being requested.
   * @param callback Completion handler invoked with the passphrase value.
   */
  fun resolve(passphraseId: String, callback: (String?) -> Unit)
}
