/*
 * These tests drive PollingMessagesManager's MPC, add-device and key-confirmation listeners
 * against a per-device host handler. That handler records each request's method and first param,
 * then replies with either a test-given answer or WalletBackend.handle's reply. Polling runs in
 * the background, so tests wait with waitFor, which idles Robolectric's main looper between checks
 * so that posted work runs, and then assert on call counts and isPolling. sleepPolls leaves a
 * stopped poller time in which any further poll would show up. Every device id and every started
 * listener is recorded, so tearDown can stop pollers and reset handlers before the next test.
 */
package com.pritelio.sdk.bl.core.server.polling

import android.os.Looper
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritelio.backend.WalletBackend
import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.ErrorCodes
import com.pritelio.sdk.bl.core.server.OutgoingMessagesManager
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioEvent
import com.pritelio.sdk.keys.KeyStatus
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Polling through PollingMessagesManager's entry points, answered by the host's
 * PritelioMessageHandler (the backend stand-in, or a lambda where a specific answer is needed).
 */
@RunWith(RobolectricTestRunner::class)
class PollingMessagesManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = WalletBackend()
    /**
     * device() adds every id it makes here, so tearDown resets each of them.
     */
    private val devices = ArrayList<String>()
    /**
     * These run first in tearDown, before any handler is replaced.
     */
    private val stops = ArrayList<() -> Unit>()

    /** A request the host handler received: its method and params[0]. */
    private data class Call(val method: String, val param: JsonElement?)

    /**
     * Run groups one device's flow, recorded calls and events for the error-code test.
     */
    private class Run(val deviceId: String, val flowId: String, val keyId: String, val calls: List<Call>, val events: List<PritelioEvent>)

    @Before
    fun setUp() = MultiDeviceManager.initialize(context)

    @After
    fun tearDown() {
        stops.forEach { it() }
        devices.forEach {
            // Each handler is replaced by one that fails every request, and each event handler by
            // a no-op. Any poll still in flight after stopping then reaches neither the backend
            // nor this test's lists.
            OutgoingMessagesManager.setMessageHandler(it) { _, _, error -> error("test over") }
            EventManager.setEventHandler(it) {}
            IncomingMessagesManager.remove(it)
        }
    }

    private fun device() = "polling-${UUID.randomUUID()}".also { devices.add(it) }

    /**
     * Registers the host handler of [deviceId]: [answer] may give the reply JSON for a call (its
     * 1-based number among calls of that method); otherwise the backend stand-in answers.
     */
    private fun host(deviceId: String, answer: (Call, Int) -> String? = { _, _ -> null }): List<Call> {
        val calls = CopyOnWriteArrayList<Call>()
        OutgoingMessagesManager.setMessageHandler(deviceId) { payload, reply, _ ->
            val request = JsonParser.parseString(payload).asJsonObject
            // A request without params records a null param.
            val call = Call(request["method"].asString, request["params"]?.asJsonArray?.firstOrNull())
            calls.add(call)
            // The number counts calls of this method including this one, so the third poll_mpc_msg
            // is passed n = 3. When answer gives null, the backend's reply to the raw payload is
            // used.
            reply(answer(call, calls.count { it.method == call.method }) ?: backend.handle(deviceId, payload))
        }
        return calls
    }

    private fun List<Call>.count(method: String) = count { it.method == method }

    /**
     * Each pass idles the main looper and then sleeps 50 ms. The final done() is returned, so the
     * caller asserts on the outcome rather than on the timeout.
     */
    private fun waitFor(seconds: Long = 15, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return done()
    }

    private fun result(deviceId: String, method: String, params: String = ""): JsonObject =
        JsonParser.parseString(backend.handle(deviceId, """{"method":"$method"$params}""")).asJsonObject["result"].asJsonObject

    /** A key setup the backend queued for [deviceId]: (flow id to poll, key id). */
    private fun keySetup(deviceId: String): Pair<String, String> {
        // One algorithm is requested. The setup's id is the flow id to poll, and its status map,
        // keyed by algorithm, gives the key id.
        val setup = result(deviceId, "request_mpc_setup", ""","params":[{"algorithms":["MPC_CMP_ECDSA_SECP256K1"]}]""")
        return setup["id"].asString to setup["status"].asJsonObject["MPC_CMP_ECDSA_SECP256K1"].asString
    }

    private fun listenForMPCMessages(deviceId: String, id: String, sendAck: Boolean = false, single: Boolean = false) {
        PollingMessagesManager.listenForMPCMessages(context, deviceId, id, sendAck, single)
        // The stop is registered for tearDown even when the listener ends itself.
        stops.add { PollingMessagesManager.stopPollingMessages(deviceId, id) }
    }

    /**
     * This sleeps for real without idling the looper; it is only used where nothing should happen.
     */
    private fun sleepPolls(seconds: Double) = Thread.sleep((seconds * 1000).toLong())

    @Test
    fun mpcMessageGoesToTheSignerThenIsAckedAndPollingStopsAfterItWhenAsked() {
        val deviceId = device()
        val calls = host(deviceId)
        val (setupId, keyId) = keySetup(deviceId)

        // sendAck and single together are expected to handle one message, acknowledge it, and then
        // stop.
        listenForMPCMessages(deviceId, setupId, sendAck = true, single = true)
        assertTrue(PollingMessagesManager.isPolling(deviceId, setupId))

        assertTrue(waitFor { calls.count("ack_mpc_msg") == 1 })
        val methods = calls.map { it.method }
        // The START_SETUP message reached the MPCSigner: its answer, the next round, was broadcast before the ack.
        assertTrue(methods.indexOf("broadcast_mpc_msg") in 1 until methods.indexOf("ack_mpc_msg"))
        // The path read is params[0].msg.payload, the inner message the SDK broadcast.
        val broadcast = calls.first { it.method == "broadcast_mpc_msg" }.param!!.asJsonObject["msg"].asJsonObject["payload"].asJsonObject
        assertEquals("STORE_CMP_SETUP_COMMITMENTS", broadcast["phase"].asString)
        assertEquals(keyId, broadcast["transaction"].asString)
        assertEquals(setupId, calls.first { it.method == "ack_mpc_msg" }.param!!.asJsonObject["id"].asString)

        // The backend queued the cosigner's next round, but polling ended with the single message.
        assertFalse(PollingMessagesManager.isPolling(deviceId, setupId))
        // 2.5 s without another poll shows the poller has stopped rather than just waiting between
        // polls.
        sleepPolls(2.5)
        assertEquals(1, calls.count("poll_mpc_msg"))
    }

    @Test
    fun withoutAckOrSingleMessagePollingGoesOnUntilStopped() {
        val deviceId = device()
        val calls = host(deviceId)
        val (setupId, _) = keySetup(deviceId)
        // Another device's poller (no host handler: every poll fails) runs meanwhile.
        val otherDevice = device()
        listenForMPCMessages(otherDevice, "other-flow")

        listenForMPCMessages(deviceId, setupId)
        // A broadcast and at least 3 polls show that polling continues after a message is handled
        // when neither ack nor single is set.
        assertTrue(waitFor { calls.count("broadcast_mpc_msg") >= 1 && calls.count("poll_mpc_msg") >= 3 })
        assertTrue(PollingMessagesManager.isPolling(deviceId, setupId))
        // isPolling without a flow id reports whether the device has any active poller.
        assertTrue(PollingMessagesManager.isPolling(deviceId))
        assertEquals(0, calls.count("ack_mpc_msg"))

        PollingMessagesManager.stopPollingMessages(deviceId, setupId)
        assertFalse(PollingMessagesManager.isPolling(deviceId, setupId))
        assertFalse(PollingMessagesManager.isPolling(deviceId))
        // Stopping this device's flow leaves the other device's poller running.
        assertTrue(PollingMessagesManager.isPolling(otherDevice))
        val polls = calls.count("poll_mpc_msg")
        sleepPolls(2.5)
        assertEquals(polls, calls.count("poll_mpc_msg"))
    }

    @Test
    fun invalidPhysicalDeviceIdAndIncompleteDeviceSetupStopTheFlowOtherErrorsDoNot() {
        // The first two codes are expected to stop the flow, and the third is used as an ordinary
        // error.
        val codes = listOf(ErrorCodes.UNEXPECTED_PHYSICAL_DEVICE_ID, ErrorCodes.INCOMPLETE_DEVICE_SETUP, -32602)
        val runs = codes.map { code ->
            val deviceId = device()
            val events = CopyOnWriteArrayList<PritelioEvent>()
            // Events are collected to catch the KeyStatus STOPPED event for the key.
            EventManager.setEventHandler(deviceId) { events.add(it) }
            // The first poll gets the backend's START_SETUP message, every later one the error.
            val calls = host(deviceId) { call, n ->
                if (call.method == "poll_mpc_msg" && n > 1) """{"error":{"code":$code,"message":"refused"}}""" else null
            }
            val (setupId, keyId) = keySetup(deviceId)
            listenForMPCMessages(deviceId, setupId)
            Run(deviceId, setupId, keyId, calls, events)
        }
        // A run counts as stopped only when a STOPPED event names its own key id.
        fun stopped(run: Run) = run.events.any {
            it is PritelioEvent.KeyStatusEvent && it.status == KeyStatus.STOPPED && it.keyDescriptor?.keyId == run.keyId
        }
        fun polls(run: Run) = run.calls.count("poll_mpc_msg")

        // The third run needs at least 4 polls, so it has kept going well past its first error.
        assertTrue(waitFor { stopped(runs[0]) && stopped(runs[1]) && polls(runs[2]) >= 4 })
        for (run in runs.take(2)) {
            assertFalse(PollingMessagesManager.isPolling(run.deviceId, run.flowId))
            // There are exactly 2 polls: the first fetched the message and the second got the
            // error that ended polling.
            assertEquals(2, polls(run))
        }
        // Any other error is only logged: polling goes on and the flow is not stopped.
        assertTrue(PollingMessagesManager.isPolling(runs[2].deviceId, runs[2].flowId))
        assertFalse(stopped(runs[2]))
    }

    @Test
    fun addDevicePollingHandsOnTheProvisionedMessageUntilTheCallerStops() {
        // The timeout's null (TimeoutSettings MPC_START_ADD_DEVICE) is not tested: it is a fixed 5 minutes.
        val deviceId = device()
        val calls = host(deviceId)
        // The backend queues the add-device request directly and returns its requestId, which is
        // the poll id.
        val requestId = result(deviceId, "request_add_device_setup")["requestId"].asString
        val messages = CopyOnWriteArrayList<AddDeviceSetupMessage?>()
        PollingMessagesManager.listenForAddDeviceMessages(context, deviceId, requestId) { messages.add(it) }
        stops.add { PollingMessagesManager.stopPollingAddDeviceMessages(deviceId, requestId) }
        // The third argument names the poll method, which isPolling also uses to tell pollers
        // apart.
        assertTrue(PollingMessagesManager.isPolling(deviceId, requestId, "poll_add_device_msg"))

        // Replies without a message are not handed on.
        assertTrue(waitFor { calls.count("poll_add_device_msg") >= 2 })
        assertTrue(messages.isEmpty())

        val sourceId = device()
        // A second device provisions the request on the backend, and the next poll then carries
        // the message.
        result(sourceId, "request_provision_add_device_setup", ""","params":[{"requestId":"$requestId"}]""")
        assertTrue(waitFor { messages.isNotEmpty() })
        val message = messages.first()!!
        assertEquals(requestId, message.id)
        assertEquals(sourceId, message.srcDevice)
        assertEquals(AddDeviceSetupStatus.PROVISIONER_FOUND, message.status)

        PollingMessagesManager.stopPollingAddDeviceMessages(deviceId, requestId)
        assertFalse(PollingMessagesManager.isPolling(deviceId, requestId, "poll_add_device_msg"))
        val polls = calls.count("poll_add_device_msg")
        sleepPolls(2.5)
        assertEquals(polls, calls.count("poll_add_device_msg"))
        // Stopping hands no null to the callback.
        assertTrue(messages.none { it == null })
    }

    @Test
    fun keyConfirmationWaitsForEveryKeyAndTimesOutAfter15Seconds() {
        val deviceId = device()
        val confirmedLater = listOf("key-a", "key-b")
        val neverConfirmed = listOf("key-c")
        // This counts polls per key-id list. Both pollers may call the handler concurrently, hence
        // the synchronized access.
        val pollsOf = HashMap<List<String>, Int>()
        // key-a is confirmed at once, key-b from the third poll on; key-c never.
        host(deviceId) { call, _ ->
            val ids = call.param!!.asJsonObject["keyIds"].asJsonArray.map { it.asString }
            val n = synchronized(pollsOf) { (pollsOf[ids] ?: 0).plus(1).also { pollsOf[ids] = it } }
            // For the two-key list, polls 1 and 2 confirm only key-a and poll 3 onward confirm
            // both. The one-key list never gets a confirmation.
            val confirmed = if (ids == confirmedLater) ids.take(if (n < 3) 1 else 2) else emptyList()
            """{"result":[${confirmed.joinToString { """{"keyId":"$it","algorithm":"MPC_CMP_ECDSA_SECP256K1","confirmed":true}""" }}]}"""
        }
        val answers = mapOf(confirmedLater to CopyOnWriteArrayList<List<GetAllKeysResponse>?>(), neverConfirmed to CopyOnWriteArrayList())
        // The start time measures when the unconfirmed list's timeout fires.
        val started = System.currentTimeMillis()
        for ((keyIds, received) in answers) {
            PollingMessagesManager.listenForPollKeyConfirmation(context, deviceId, keyIds) { received.add(it) }
            stops.add { PollingMessagesManager.stopPollingKeyConfirmation(deviceId, keyIds) }
            // The poll id is the key ids joined with joinToString's default ", " separator.
            assertTrue(PollingMessagesManager.isPolling(deviceId, keyIds.joinToString(), "poll_key_confirmation"))
        }

        assertTrue(waitFor { answers.getValue(confirmedLater).isNotEmpty() })
        // There is exactly one callback, carrying both keys, so the partial answers of polls 1 and
        // 2 were not handed on.
        assertEquals(listOf(confirmedLater), answers.getValue(confirmedLater).map { keys -> keys!!.map { it.keyId } })
        assertTrue(synchronized(pollsOf) { pollsOf.getValue(confirmedLater) } >= 3)
        assertFalse(PollingMessagesManager.isPolling(deviceId, confirmedLater.joinToString(), "poll_key_confirmation"))

        assertTrue(waitFor(20) { answers.getValue(neverConfirmed).isNotEmpty() })
        val elapsed = System.currentTimeMillis() - started
        // The null must arrive between 14.5 and 18 s after the start, which allows slack around
        // the 15 s timeout.
        assertTrue("timed out after $elapsed ms", elapsed in 14_500..18_000)
        // The timeout hands on a single null, not an empty list.
        assertEquals(listOf(null), answers.getValue(neverConfirmed))
        assertFalse(PollingMessagesManager.isPolling(deviceId, neverConfirmed.joinToString(), "poll_key_confirmation"))
        // The confirmed keys' timer was cancelled with their polling: no later null.
        assertEquals(1, answers.getValue(confirmedLater).size)
        // A nonzero count shows the unconfirmed list was polled before it timed out.
        assertNotEquals(0, synchronized(pollsOf) { pollsOf.getValue(neverConfirmed) })
    }
}
