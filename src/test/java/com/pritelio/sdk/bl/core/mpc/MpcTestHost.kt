package com.pritelio.sdk.bl.core.mpc

import android.os.Bundle
import android.os.Looper
import com.pritelio.backend.Cosigner
import com.pritelio.backend.WalletBackend
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.OutgoingMessagesManager
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.polling.DataRepository
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioEvent
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The host's part, as the example does it: one device with its handler bound to the backend
 * stand-in and its event handler; [close] removes the device and stops what it polls.
 */
internal class MpcTestHost {
    val context = RuntimeEnvironment.getApplication()
    val deviceId = "tmpc-${UUID.randomUUID()}"
    val backend = WalletBackend()
    val events = CopyOnWriteArrayList<PritelioEvent.KeyStatusEvent>()
    val storage: StorageManager get() = StorageManager[context, deviceId]

    /** The backend's cloud cosigner: it signs inner messages as the backend does. */
    val cosigner: Cosigner = WalletBackend::class.java.getDeclaredField("cosigner")
        .apply { isAccessible = true }.get(backend) as Cosigner

    init {
        OutgoingMessagesManager.setMessageHandler(deviceId, backend.messageHandler(deviceId))
        EventManager.setEventHandler(deviceId) { if (it is PritelioEvent.KeyStatusEvent) events.add(it) }
        MultiDeviceManager.initialize(context)
    }

    /** Registers the device with [algorithm] and returns the id of its READY key. */
    fun register(algorithm: Algorithm): String {
        var result: Boolean? = null
        val algorithms = Bundle().apply { putSerializable("algorithms", arrayListOf(algorithm)) }
        AuthRepo(context).register(deviceId, "sandbox", algorithms) { success, _, _ -> result = success }
        assertEquals(true, await("register") { result })
        return events.filter { it.status == KeyStatus.READY }.map { it.keyDescriptor!!.keyId!! }.distinct().single()
    }

    /** Idles the main looper until [value] gives non-null (at most 60 s). */
    fun <T> await(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60)
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("no $what within 60 s")
    }

    /** The next MPC message polled under [id], through polling's repository. */
    fun poll(id: String): MPCMessage = await("message of $id") { runBlocking { DataRepository(context, deviceId, id).pollMPCMessage().body() } }

    /** Hands [message] to the device's IncomingMessagesManager, as polling does; its callback's answer. */
    fun handle(message: MPCMessage, id: String): Boolean {
        var handled: Boolean? = null
        IncomingMessagesManager.getInstance(deviceId).handleIncomingMessage(message, id) { handled = it }
        return await("handling of ${message.payload?.phase}") { handled }
    }

    val api get() = Api.with(storage)

    fun close() {
        PollingMessagesManager.pollers.keys.filter { it.startsWith("$deviceId-poll_mpc_msg-") }
            .forEach { PollingMessagesManager.stopPollingMessages(deviceId, it.removePrefix("$deviceId-poll_mpc_msg-")) }
        EventManager.setEventHandler(deviceId) {}
        MultiDeviceManager.instance.removeDeviceId(context, deviceId)
    }
}
