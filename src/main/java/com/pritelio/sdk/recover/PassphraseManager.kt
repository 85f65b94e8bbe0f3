/*
 * Keeps one process-wide map from device identifier to passphrase resolver. It forwards each
 * passphrase request to the resolver registered for that device.
 */
package com.pritelio.sdk.recover

import java.util.HashMap

/**
 * Coordinates passphrase resolution requests with the [PritelioPassphraseResolver]
 * registered for each device.
 */
object PassphraseManager {
  /**
   * Plain HashMap with no synchronization, where registering again for a device replaces its
   * earlier resolver.
   */
  private val passphraseResolvers: HashMap<String, PritelioPassphraseResolver> = HashMap()

  fun clear() {
    passphraseResolvers.clear()
  }

  fun setPassphraseResolver(deviceId: String, passphraseResolver: PritelioPassphraseResolver) {
    passphraseResolvers[deviceId] = passphraseResolver
  }

  fun resolve(deviceId: String, passphraseId: String, callback: (String?) -> Unit) {
    val resolver = passphraseResolvers[deviceId]

    // With no resolver registered, the callback runs at once with an empty string, not null.
    if (resolver == null) {
      callback("")
    } else {
      resolver.resolve(passphraseId, callback)
    }
  }
}
