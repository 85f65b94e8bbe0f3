package com.pritelio.example

import android.os.Bundle
import android.os.Looper
import com.pritelio.backend.WalletBackend
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.OutgoingMessagesManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.recover.PassphraseManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Does the host's part, as an app would: registers a message handler bound to the backend
 * stand-in and a passphrase resolver, initializes the SDK, registers a device with one algorithm
 * and prints what happens. Robolectric is the host here.
 */
@RunWith(RobolectricTestRunner::class)
class RegisterDeviceExample {

    @Test
    fun registerDevice() {
        val context = RuntimeEnvironment.getApplication()
        val deviceId = "example-device"
        val backend = WalletBackend()

        OutgoingMessagesManager.setMessageHandler(deviceId, backend.messageHandler(deviceId))
        PassphraseManager.setPassphraseResolver(deviceId) { _, callback -> callback("example passphrase") }
        EventManager.setEventHandler(deviceId) { println("event: $it") }
        MultiDeviceManager.initialize(context)

        val done = CountDownLatch(1)
        val algorithms = Bundle().apply { putSerializable("algorithms", arrayListOf(Algorithm.ECDSA_SECP256K1)) }
        AuthRepo(context).register(deviceId, "sandbox", algorithms) { success, id, _ ->
            println("register $id: ${if (success) "succeeded" else "failed"}")
            done.countDown()
        }
        // Anything the SDK posts to the main thread runs while we wait.
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120)
        while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("users status: ${MultiDeviceManager.instance.usersStatus(context)}")
    }
}
