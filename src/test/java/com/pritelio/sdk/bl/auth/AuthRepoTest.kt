/*
 * Each test creates devices whose ids carry a random run suffix. Each device's outgoing messages
 * pass through a handler that records the method and then either answers from replies or forwards
 * to the WalletBackend, and every event the device raises is collected. Flows are started on
 * AuthRepo and awaited by idling Robolectric's main looper until their callback comes, with a
 * triple of success flag, device id and a third flag. tearDown stops the device's MPC pollers
 * before removing the device, and it clears all passphrase resolvers.
 */
package com.pritelio.sdk.bl.auth

import android.os.Bundle
import android.os.Looper
import com.google.gson.JsonParser
import com.pritelio.backend.WalletBackend
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.server.OutgoingMessagesManager
import com.pritelio.sdk.bl.core.server.polling.AddDeviceTimeoutAction
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.RecoveryMode
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.events.PritelioEvent
import com.pritelio.sdk.events.PritelioEvent.JoinWalletEvent
import com.pritelio.sdk.events.PritelioEvent.KeyStatusEvent
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.recover.PassphraseManager
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Registration, recovery and joining a wallet through AuthRepo, as a host runs them: the host's
 * message handler hands every request to the backend stand-in (or, where a test says so, answers
 * one method itself as a failing or odd backend would).
 */
@RunWith(RobolectricTestRunner::class)
class AuthRepoTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = WalletBackend()
    /**
     * Eight characters of a random UUID, so device ids from separate runs do not collide.
     */
    private val run = UUID.randomUUID().toString().take(8)
    private val devices = ArrayList<String>()
    /**
     * Copy-on-write, so the test can iterate it while handlers append.
     */
    private val events = CopyOnWriteArrayList<PritelioEvent>()
    /** Methods the host's handler got, per device. */
    private val seen = ConcurrentHashMap<String, MutableList<String>>()
    /** Reply JSON the host's handler gives for a method instead of asking the backend. */
    private val replies = ConcurrentHashMap<String, String>()

    @Before
    fun setUp() {
        // tearDown and the allDeviceIds assertions go through MultiDeviceManager.instance, which
        // is set up here.
        MultiDeviceManager.initialize(context)
    }

    @After
    fun tearDown() {
        // Pollers are stopped first, so none keeps polling for a device that is already removed.
        // Their ids come from pollingIds.
        devices.forEach { pollingIds(it).forEach { id -> PollingMessagesManager.stopPollingMessages(it, id) } }
        devices.forEach { MultiDeviceManager.instance.removeDeviceId(context, it) }
        PassphraseManager.clear()
    }

    private fun device(name: String, onEvent: (PritelioEvent) -> Unit = {}): String {
        val id = "tauth-$name-$run"
        devices += id
        // Synchronized because the handler may add methods while the test reads and clears the
        // list.
        val methods = seen.getOrPut(id) { Collections.synchronizedList(ArrayList()) }
        val toBackend = backend.messageHandler(id)
        OutgoingMessagesManager.setMessageHandler(id) { payload, respond, fail ->
            val method = JsonParser.parseString(payload).asJsonObject["method"].asString
            methods += method
            // A canned reply is looked up by method, for every device, and returned as is.
            // Otherwise the payload goes to this device's backend handler.
            replies[method]?.let(respond) ?: toBackend.handleOutgoingMessage(payload, respond, fail)
        }
        // Records the event first and then lets the test react to it, as the join test does by
        // provisioning.
        EventManager.setEventHandler(id) { events += it; onEvent(it) }
        return id
    }

    /** Ids of the device's MPC message pollers. */
    private fun pollingIds(id: String) =
        PollingMessagesManager.pollers.keys.filter { it.startsWith("$id-poll_mpc_msg-") }.map { it.removePrefix("$id-poll_mpc_msg-") }

    /**
     * With no algorithms the "algorithms" key is left out entirely rather than stored as an empty
     * list.
     */
    private fun bundle(vararg algorithms: Algorithm, recover: Boolean = false, join: Boolean = false) = Bundle().apply {
        putBoolean("recover", recover)
        putBoolean("requestJoinExistingWallet", join)
        if (algorithms.isNotEmpty()) putSerializable("algorithms", arrayListOf(*algorithms))
    }

    /** Starts a flow and idles the main looper until its callback came (or [whileWaiting] says stop). */
    private fun await(start: ((Boolean, String, Boolean) -> Unit) -> Unit, whileWaiting: () -> Unit = {}): Triple<Boolean, String, Boolean> {
        val result = AtomicReference<Triple<Boolean, String, Boolean>>()
        // compareAndSet keeps the first callback only, so no later call can overwrite the result.
        start { success, id, noAlgorithms -> result.compareAndSet(null, Triple(success, id, noAlgorithms)) }
        // whileWaiting runs before each check, so a test can act in the middle of a flow, as the
        // timeout test does.
        waitUntil("the auth callback") { whileWaiting(); result.get() != null }
        return result.get()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Allows 90 seconds for a whole flow. Each pass runs the main looper's due tasks, then
        // sleeps 20 ms so work on other threads can progress.
        val deadline = System.currentTimeMillis() + 90_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A fresh AuthRepo for each flow, in the "sandbox" environment.
     */
    private fun register(id: String, extras: Bundle) = await({ AuthRepo(context).register(id, "sandbox", extras, it) })

    private fun keyEvents(id: String) = events.filterIsInstance<KeyStatusEvent>().filter { it.deviceId == id }

    @Test
    fun registerWithAnAlgorithmEndsWithReadyKeyAndWithoutAlgorithmsFailsAtOnce() {
        val id = device("register")

        // Neither algorithms, recover nor join: the callback comes before register returns.
        var immediate: Triple<Boolean, String, Boolean>? = null
        AuthRepo(context).register(id, "sandbox", bundle()) { s, d, n -> immediate = Triple(s, d, n) }
        assertEquals(Triple(false, id, true), immediate)
        // No method reached the handler, and the device was not added to MultiDeviceManager.
        assertTrue(seen.getValue(id).isEmpty())
        assertFalse(MultiDeviceManager.instance.allDeviceIds().contains(id))

        assertEquals(Triple(true, id, false), register(id, bundle(Algorithm.ECDSA_SECP256K1)))
        // There is exactly one READY event, for the requested algorithm, and its key id must name
        // a key now held in the device's KeyStorage.
        val ready = keyEvents(id).single { it.status == KeyStatus.READY }
        assertEquals(Algorithm.ECDSA_SECP256K1, ready.keyDescriptor?.algorithm)
        assertNotNull(StorageManager[context, id].keyStorage.get(ready.keyDescriptor!!.keyId!!))
        assertTrue(MultiDeviceManager.instance.allDeviceIds().contains(id))
        // The setup's polling ended with it.
        assertEquals(emptyList<String>(), pollingIds(id))
        // distinct keeps each method's first occurrence in order, and the filter drops all other
        // methods. This asserts that these four were first sent in this order.
        assertEquals(
            listOf("get_services_certificates", "enroll_player", "get_all_keys", "request_mpc_setup"),
            seen.getValue(id).distinct().filter { it in setOf("get_services_certificates", "enroll_player", "get_all_keys", "request_mpc_setup") }
        )
    }

    @Test
    fun recoverStoresTheResolvedPassphraseAndAnEmptyOneAborts() {
        val id = device("recover")
        // register drops the device's StorageManager when it clears a known device.
        val storage = { StorageManager[context, id] }
        // A var read by the resolver at call time, so changing it later changes what the next
        // recovery gets.
        var passphrase = "passphrase-$run"
        val asked = CopyOnWriteArrayList<String>()
        PassphraseManager.setPassphraseResolver(id) { passphraseId, callback -> asked += passphraseId; callback(passphrase) }

        // No backup on the backend yet: get_backup fails and the host is never asked.
        assertEquals(Triple(false, id, true), register(id, bundle(recover = true)))
        assertTrue(asked.isEmpty())

        // Registering backs the created key up (backup_keys); the backend then has a backup.
        assertEquals(Triple(true, id, false), register(id, bundle(Algorithm.ECDSA_SECP256K1)))
        assertTrue(seen.getValue(id).contains("backup_keys"))

        // Cleared so the checks below see only the methods of the recovery run.
        seen.getValue(id).clear()
        assertEquals(Triple(true, id, false), register(id, bundle(Algorithm.EDDSA_ED25519, recover = true)))
        // The resolver is called once, and its answer becomes the stored passphrase.
        assertEquals(1, asked.size)
        assertEquals(passphrase, storage().passphrase.value())
        assertTrue(storage().isDownloadedBackupKey.value())
        // Both flags are set, matching the enter_recovery_state call checked below.
        assertEquals(RecoveryMode(isRecover = true, isRecoveryStateEntered = true), storage().mpcBackupRecoveryMode.valueOrDefault())
        assertTrue(seen.getValue(id).containsAll(listOf("get_backup", "enter_recovery_state", "enroll_player")))
        // On recovery the passed algorithms are ignored: the stored key stays, none is requested.
        assertEquals(setOf(Algorithm.ECDSA_SECP256K1), storage().algorithms.valueOrDefault())
        assertFalse(seen.getValue(id).contains("request_mpc_setup"))

        // Recovering again with an empty passphrase: nothing stored, no step after the backup runs.
        val stored = passphrase
        passphrase = ""
        seen.getValue(id).clear()
        // This failure gives (false, id, false), unlike the failed backup download above, whose
        // third flag was true.
        assertEquals(Triple(false, id, false), register(id, bundle(recover = true)))
        assertEquals(2, asked.size)
        // The passphrase of the successful recovery stays, while isDownloadedBackupKey is back to
        // false.
        assertEquals(stored, storage().passphrase.value())
        assertFalse(storage().isDownloadedBackupKey.value())
        assertFalse(seen.getValue(id).contains("enter_recovery_state"))
        assertFalse(seen.getValue(id).contains("enroll_player"))
    }

    @Test
    fun joinRequestsTheKeysOnceTheProvisionerIsFound() {
        val source = device("source")
        // The source device registers an ECDSA key first, and the joining device ends up with the
        // same public key.
        assertEquals(Triple(true, source, false), register(source, bundle(Algorithm.ECDSA_SECP256K1)))

        // The host of the other device provisions the join once this one asked for it.
        val id = device("join") {
            // The join device's own handler acts for the other host. On
            // ADD_DEVICE_SETUP_REQUESTED, the backend provisions this request id from the source
            // device.
            if (it is JoinWalletEvent && it.status == JoinWalletStatus.ADD_DEVICE_SETUP_REQUESTED) {
                backend.provisionAddDevice(it.requestId, source)
            }
        }
        val result = register(id, bundle(join = true))
        // Read after register returns, this must be the id that the PROVISIONER_FOUND event
        // carries.
        val requestId = StorageManager[context, id].addDeviceRequestId.valueOrDefault()
        assertEquals(Triple(true, id, false), result)

        val found = events.filterIsInstance<JoinWalletEvent>().single { it.deviceId == id && it.status == JoinWalletStatus.PROVISIONER_FOUND }
        assertEquals(requestId, found.requestId)
        assertEquals(setOf(Algorithm.ECDSA_SECP256K1), found.algorithms)
        // The algorithms match the source's key even though the join bundle passed none.
        assertEquals(setOf(Algorithm.ECDSA_SECP256K1), StorageManager[context, id].algorithms.valueOrDefault())
        val requested = keyEvents(id).single { it.status == KeyStatus.REQUESTED_SETUP }
        assertEquals(Algorithm.ECDSA_SECP256K1, requested.keyDescriptor?.algorithm)
        // The REQUESTED_SETUP event already names a key id.
        assertNotNull(requested.keyDescriptor?.keyId)
        assertTrue(seen.getValue(id).contains("request_mpc_add_device"))

        // The add-user rounds polled under the request id end with the joined key READY, holding
        // the source key's public key; the polling ends with them.
        waitUntil("the joined key") { keyEvents(id).any { it.status == KeyStatus.READY } && pollingIds(id).isEmpty() }
        val joined = keyEvents(id).single { it.status == KeyStatus.READY }.keyDescriptor!!
        // The READY key has the same key id and algorithm as the requested one.
        assertEquals(requested.keyDescriptor, joined)
        val sourceKeyId = keyEvents(source).single { it.status == KeyStatus.READY }.keyDescriptor!!.keyId!!
        // The joining device stores the same public key as the source device's key.
        assertEquals(
            StorageManager[context, source].keyStorage.get(sourceKeyId)!!.publicKey,
            StorageManager[context, id].keyStorage.get(joined.keyId!!)!!.publicKey
        )
    }

    @Test
    fun joinEndsWithInvalidAddDeviceSetupDataOrTimeout() {
        val id = device("badjoin")
        val storage = StorageManager[context, id]
        // Each message lacks something: the first has no algorithms, the second no srcDevice, and
        // the third is DECLINED.
        val invalid = listOf(
            """{"srcDevice": "other", "status": "PROVISIONER_FOUND"}""",
            """{"algorithms": ["MPC_CMP_ECDSA_SECP256K1"], "status": "PROVISIONER_FOUND"}""",
            """{"algorithms": ["MPC_CMP_ECDSA_SECP256K1"], "srcDevice": "other", "status": "DECLINED"}""",
        )
        invalid.forEachIndexed { index, message ->
            replies["poll_add_device_msg"] = """{"result": $message}"""
            events.clear()
            // The first case starts with register, and the later ones resume the join with
            // resumeAddDevice.
            val result = if (index == 0) register(id, bundle(join = true)) else await({ AuthRepo(context).resumeAddDevice(id, it) })
            assertEquals(Triple(false, id, true), result)
            // The message serves as the assertion text, naming the failing case. The only key
            // event is one ERROR with InvalidAddDeviceSetupData and no key.
            assertEquals(message, listOf(KeyStatusEvent(id, null, KeyStatus.ERROR, PritelioError.InvalidAddDeviceSetupData)), keyEvents(id))
            // Polling for the request's add-device messages has ended.
            assertFalse(PollingMessagesManager.isPolling(id, storage.addDeviceRequestId.valueOrDefault(), "poll_add_device_msg"))
        }
        // With invalid setup data, no add-device request was ever sent.
        assertFalse(seen.getValue(id).contains("request_mpc_add_device"))

        // No provisioner: the backend answers no message. The timeout (TimeoutSettings: a fixed
        // 5 minutes) is fired here by the same action the step's timer holds.
        replies.clear()
        events.clear()
        val requestId = storage.addDeviceRequestId.valueOrDefault()
        val repo = AuthRepo(context)
        var fired = false
        // Once polling for the request id has started, the timeout action is fired, and the fired
        // flag limits it to exactly one call.
        val result = await({ repo.resumeAddDevice(id, it) }) {
            if (!fired && PollingMessagesManager.isPolling(id, requestId, "poll_add_device_msg")) {
                fired = true
                val step = Auth.requestMpcAddDevice
                // The action is built with a callback tied to this repo's currentAuth and is
                // invoked directly.
                AddDeviceTimeoutAction(id, requestId, RequestMpcAddDeviceStep.AddDeviceSetupMessageCallback(id, step, storage, requestId, repo.currentAuth))()
            }
        }
        assertEquals(Triple(false, id, true), result)
        // Only TIMEOUT with JoinWalletTimeout is reported, and polling stops.
        assertEquals(listOf(KeyStatusEvent(id, null, KeyStatus.TIMEOUT, PritelioError.JoinWalletTimeout)), keyEvents(id))
        assertFalse(PollingMessagesManager.isPolling(id, requestId, "poll_add_device_msg"))
    }

    @Test
    fun resumeRegisterRunsOnlyTheStepsNotPassed() {
        val id = device("resume")
        // Only request_mpc_setup fails, with an error object. The steps before it go to the
        // backend and pass.
        replies["request_mpc_setup"] = """{"error": {"code": -32000, "message": "unavailable"}}"""
        // The failed setup ends with (false, id, false) and a last key event of ERROR carrying
        // FailedToRequestKey.
        assertEquals(Triple(false, id, false), register(id, bundle(Algorithm.EDDSA_ED25519)))
        assertEquals(KeyStatus.ERROR to PritelioError.FailedToRequestKey, keyEvents(id).last().let { it.status to it.error })

        replies.clear()
        seen.getValue(id).clear()
        // Resuming skips the steps already passed: there is no certificates download or
        // enrollment, only the setup request, and it ends with a READY EDDSA key.
        assertEquals(Triple(true, id, false), await({ AuthRepo(context).resumeRegister(id, it) }))
        val methods = seen.getValue(id).toList()
        assertFalse(methods.contains("get_services_certificates"))
        assertFalse(methods.contains("enroll_player"))
        assertTrue(methods.contains("request_mpc_setup"))
        assertEquals(Algorithm.EDDSA_ED25519, keyEvents(id).single { it.status == KeyStatus.READY }.keyDescriptor?.algorithm)

        // Every step passed: nothing is sent and the flow succeeds.
        seen.getValue(id).clear()
        assertEquals(Triple(true, id, false), await({ AuthRepo(context).resumeRegister(id, it) }))
        assertTrue(seen.getValue(id).isEmpty())
    }
}
