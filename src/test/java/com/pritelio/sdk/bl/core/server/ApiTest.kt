/*
 * These tests drive Api calls for throwaway devices. Each device gets a random id and, optionally,
 * a PritelioMessageHandler registered with OutgoingMessagesManager. That handler receives the
 * request JSON the SDK sends and can record it, answer it, fail it, or pass it to WalletBackend's
 * handler for that device. Calls run either through run, which bounds execute with a coroutine
 * timeout, or through enqueue, which blocks on a latch until the single callback arrives.
 * MultiDeviceManager is initialized before each test, and the header assertion compares against
 * its physicalDeviceId.
 */
package com.pritelio.sdk.bl.core.server

import com.google.gson.JsonParser
import com.pritelio.backend.WalletBackend
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.mpc.MPCResponse
import com.pritelio.sdk.bl.core.mpc.PayloadResponse
import com.pritelio.sdk.bl.core.mpc.Phase
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.messages.PritelioMessageHandler
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Backend calls as the SDK makes them, Api.with(StorageManager) -> call -> host handler. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own backend, and messageHandler(deviceId) builds the handler
     * that answers that device's payloads.
     */
    private val backend = WalletBackend()

    @Before
    fun setUp() = MultiDeviceManager.initialize(context)

    @After
    fun tearDown() {
        // Api.testInterceptorSet is shared static state, and while it is set, interceptors answer
        // instead of the host handler. Clearing it keeps one test's interceptors from answering
        // another test's calls.
        Api.testInterceptorSet = null
    }

    private fun newDevice(handler: PritelioMessageHandler?): String {
        // The random suffix keeps each device's handler and storage apart from every other
        // device's, since OutgoingMessagesManager keeps handlers by device id.
        val deviceId = "api-test-" + UUID.randomUUID()
        // A null handler leaves the device without one, which the error test uses for its
        // no-handler case.
        handler?.let { OutgoingMessagesManager.setMessageHandler(deviceId, it) }
        return deviceId
    }

    private fun api(deviceId: String) = Api.with(StorageManager[context, deviceId])

    /**
     * If execute does not return in time, withTimeout throws and fails the test instead of hanging
     * it. The timeout test passes 45 seconds so that the call's own timeout ends first.
     */
    private fun <T> run(call: ServiceCall<T>, seconds: Long = 10): Response<T> =
        runBlocking { withTimeout(TimeUnit.SECONDS.toMillis(seconds)) { call.execute() } }

    /** Enqueues [call] and waits (bounded) for its one callback: the response, or the failure's error. */
    private fun <T> enqueue(call: ServiceCall<T>): Pair<Response<T>?, ErrorResponse?> {
        val done = CountDownLatch(1)
        // The callback writes outcome on whatever thread it runs on, and the latch's countDown
        // before await makes that write visible here.
        var outcome: Pair<Response<T>?, ErrorResponse?> = null to null
        call.enqueue(object : Callback<T> {
            override fun onResponse(res: Response<T>) { outcome = res to null; done.countDown() }
            override fun onFailure(t: Throwable?, error: ErrorResponse?) { outcome = null to error; done.countDown() }
        })
        assertTrue("no callback", done.await(10, TimeUnit.SECONDS))
        return outcome
    }

    /**
     * This throws unless the payload is a JSON object with a string "method".
     */
    private fun method(payload: String) = JsonParser.parseString(payload).asJsonObject["method"].asString

    @Test
    fun replyThroughHostHandlerReachesTheCallWithHeaders() {
        val seen = CopyOnWriteArrayList<String>()
        // lateinit lets the lambda name the id that newDevice only returns afterwards; the lambda
        // first runs when the call is made.
        lateinit var deviceId: String
        deviceId = newDevice { payload, reply, error ->
            seen.add(payload)
            backend.messageHandler(deviceId).handleOutgoingMessage(payload, reply, error)
        }

        val response = run(api(deviceId).getCloudCosignerCertificate())

        assertTrue(response.isSuccessful)
        assertTrue(response.body()?.certificate.orEmpty().isNotEmpty())
        // single() also asserts that the call sent exactly one payload.
        val request = JsonParser.parseString(seen.single()).asJsonObject
        assertEquals("get_cloud_cosigner_certificate", request["method"].asString)
        val headers = request["headers"].asJsonObject
        assertEquals(MultiDeviceManager.instance.physicalDeviceId, headers["physicalDeviceId"].asString)
        assertEquals("Android", headers["platformType"].asString)

        // enqueue hands the same kind of reply to onResponse
        val (keys, failure) = enqueue(api(deviceId).getAllKeys())
        assertNull(failure)
        // A fresh device has no keys on the backend, so the list comes back empty.
        assertEquals(emptyList<Any>(), keys!!.body())
    }

    @Test
    fun errorAnswersEndInAnErrorResponse() {
        // the backend's error answer (unknown player) -> onFailure with its code and message
        val deviceId = newDevice(null)
        OutgoingMessagesManager.setMessageHandler(deviceId, backend.messageHandler(deviceId))
        val (response, error) = enqueue(api(deviceId).getPlayerCertificate("nobody"))
        assertNull(response)
        // The backend's error code reaches ErrorResponse.code unchanged, and its message names the
        // unknown player.
        assertEquals(-32602, error?.code)
        assertTrue(error?.message.orEmpty().contains("nobody"))

        // the host reports a failure through its error callback
        val failing = newDevice { _, _, error -> error("offline") }
        val failed = run(api(failing).getCloudCosignerCertificate())
        // execute reports the failure as an unsuccessful Response with no body rather than
        // throwing.
        assertFalse(failed.isSuccessful)
        assertNull(failed.body())

        // no handler registered for the device
        assertFalse(run(api(newDevice(null)).getAllKeys()).isSuccessful)
    }

    @Test
    fun unparseableRepliesEndInAnErrorResponse() {
        // The three replies are non-JSON text, an empty reply, and JSON whose result is not a key
        // list. All three must end in the same error message.
        for (reply in listOf("not json {", "", "{\"result\": \"not a list\"}")) {
            val deviceId = newDevice { _, answer, _ -> answer(reply) }
            val response = run(api(deviceId).getAllKeys())
            // The reply is passed as the assertion message, so a failure shows which reply broke.
            assertEquals(reply, "No valid response for get_all_keys", response.error?.message)
            assertNull(reply, response.body())
        }
    }

    @Test
    fun handlerThatNeverAnswersTimesOut() {
        // The answer callback is kept but only called after the call has ended.
        var lateReply: ((String) -> Unit)? = null
        val deviceId = newDevice { _, answer, _ -> lateReply = answer }
        val started = System.nanoTime()

        val response = run(api(deviceId).getAllKeys(), seconds = 45)

        val waited = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started)
        // The call's own timeout must fire between 29 and 40 whole seconds. toSeconds truncates,
        // so 29.9 s counts as 29.
        assertTrue("timed out after $waited s", waited in 29..40)
        assertEquals("No valid response for get_all_keys", response.error?.message)
        // a reply after the timeout is dropped, not resumed a second time
        lateReply!!.invoke("{\"result\": []}")
    }

    @Test
    fun testInterceptorAnswersInsteadOfTheHost() {
        val hostCalls = AtomicInteger()
        val host = PritelioMessageHandler { _, answer, _ -> hostCalls.incrementAndGet(); answer("{\"result\": []}") }
        val deviceId = newDevice(host)
        // The second device has no entry of its own, so it falls back to the
        // DEFAULT_INTERCEPTOR_KEY interceptor.
        val other = newDevice(host)
        val intercepted = CopyOnWriteArrayList<String>()
        fun interceptor(certificate: String) = object : Interceptor {
            override val isTestInterceptor = true
            override fun intercept(deviceId: String, request: Request, timeoutCallback: () -> Unit): String {
                intercepted.add("$deviceId:${request.method}")
                // The interceptor answers at once, so timeoutCallback is never needed.
                return "{\"result\": {\"certificate\": \"$certificate\"}}"
            }
        }
        Api.testInterceptorSet = hashMapOf(deviceId to interceptor("own"), Api.DEFAULT_INTERCEPTOR_KEY to interceptor("default"))

        assertEquals("own", run(api(deviceId).getCloudCosignerCertificate()).body()?.certificate)
        assertEquals("default", run(api(other).getCloudCosignerCertificate()).body()?.certificate)
        // The calls run one after another, so the recorded order is fixed.
        assertEquals(listOf("$deviceId:get_cloud_cosigner_certificate", "$other:get_cloud_cosigner_certificate"), intercepted)
        // No host call at all shows the interceptors replaced the handler, not just ran before it.
        assertEquals(0, hostCalls.get())
    }

    @Test
    fun broadcastRetriesAsItsRetryCountSays() {
        // The backend knows no flow of this id, so it refuses every broadcast.
        val message = MPCBroadcastMessage(PayloadResponse(MPCResponse("p", "no-such-flow", Phase.SIGNATURE, mapOf("signature" to "00"))))

        // the backend refuses every attempt (unknown flow): 1 + 2 retries, then onFailure with its error
        val attempts = AtomicInteger()
        lateinit var deviceId: String
        deviceId = newDevice { payload, reply, error ->
            if (method(payload) == "broadcast_mpc_msg") attempts.incrementAndGet()
            backend.messageHandler(deviceId).handleOutgoingMessage(payload, reply, error)
        }
        // A retry count of 2 gives 1 + 2 = 3 attempts, and the last attempt's error goes to
        // onFailure.
        val (response, error) = enqueue(api(deviceId).broadcastMPCMessage(message, 2))
        assertNull(response)
        assertEquals(-32602, error?.code)
        assertEquals(3, attempts.get())

        // a success ends the retries
        val tries = AtomicInteger()
        val flaky = newDevice { _, answer, _ ->
            answer(if (tries.incrementAndGet() == 1) "{\"error\": {\"code\": 1, \"message\": \"busy\"}}" else "{\"result\": {\"success\": true}}")
        }
        val (ok, noError) = enqueue(api(flaky).broadcastMPCMessage(message, 5))
        assertNull(noError)
        assertEquals(true, ok?.body()?.success)
        assertEquals(2, tries.get())
    }
}
