/*
 * Checks that PassphraseManager sends a resolve call to the resolver set for that device id.
 * Setting a resolver again replaces the earlier one, and clear removes all of them.
 */
package com.pritelio.sdk

import com.pritelio.sdk.recover.PassphraseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class PassphraseManagerTest {

    @After
    fun tearDown() = PassphraseManager.clear()

    /**
     * answer is read right after resolve returns, so only a callback made synchronously counts.
     */
    private fun resolve(deviceId: String): String? {
        var answer: String? = null
        PassphraseManager.resolve(deviceId, "passphrase-1") { answer = it }
        return answer
    }

    @Test
    fun resolvesPerDeviceAndReplacesAndClears() {
        PassphraseManager.setPassphraseResolver("device-a") { id, callback -> callback("first:$id") }
        assertEquals("first:passphrase-1", resolve("device-a"))
        // A device with no resolver is answered with an empty string.
        assertEquals("", resolve("device-b"))

        PassphraseManager.setPassphraseResolver("device-a") { _, callback -> callback("second") }
        assertEquals("second", resolve("device-a"))

        PassphraseManager.clear()
        assertEquals("", resolve("device-a"))
    }
}
