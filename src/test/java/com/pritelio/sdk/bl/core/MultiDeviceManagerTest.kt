/*
 * Exercises MultiDeviceManager against real per-device StorageManager preferences under
 * Robolectric. It covers registering and removing device ids, the per-device and aggregate
 * service-certificate flags, the users' status text, and the expiry of stored certificates that
 * initialize applies. Each test instance gets two fresh random ids. tearDown empties the singleton
 * manager's list and clears both ids' storage, so persisted state does not carry into the next
 * test. setUp calls initialize before every test, and some tests call it again mid-test to imitate
 * a new launch reading back what was persisted.
 */
package com.pritelio.sdk.bl.core

import android.content.Context
import com.pritelio.backend.newEcKeyPair
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.core.storage.StorageManager
import java.util.UUID
import java.util.concurrent.TimeUnit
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

@RunWith(RobolectricTestRunner::class)
class MultiDeviceManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = MultiDeviceManager.instance
    private val a = "tcore-a-${UUID.randomUUID()}"
    private val b = "tcore-b-${UUID.randomUUID()}"

    @Before
    fun setUp() = MultiDeviceManager.initialize(context)

    @After
    fun tearDown() {
        // The manager is a process-wide singleton, so its device list must be emptied here; both
        // ids' storage is cleared even if a test already removed one of them.
        manager.clear()
        listOf(a, b).forEach { StorageManager.clear(it, true) }
    }

    /**
     * Gives the per-device downloaded-certificates preference, used both to set the flag and to
     * read it back.
     */
    private fun downloaded(deviceId: String) = StorageManager[context, deviceId].isDownloadedServiceCertificates()

    @Test
    fun addsListsAndRemovesDevicesClearingOnlyTheRemovedOnesStorage() {
        manager.addDeviceId(a)
        manager.addDeviceId(b)
        // Adding a again must not duplicate it: the size check below expects 2 entries, not 3.
        manager.addDeviceId(a)
        MultiDeviceManager.initialize(context) // the list survives a new launch
        assertEquals(setOf(a, b), manager.allDeviceIds().toSet())
        assertEquals(2, manager.allDeviceIds().size)

        listOf(a, b).forEach {
            StorageManager[context, it].isEnrolledPlayer.set(true)
            StorageManager[context, it].keyStorage.add(MPCKey("key-$it", byteArrayOf(1), "02ab", 1, null, null))
        }
        // Removing a registered id clears that device's storage (enrolled flag false, key gone)
        // and leaves b's storage untouched.
        manager.removeDeviceId(context, a)
        assertEquals(listOf(b), manager.allDeviceIds())
        StorageManager[context, a].run {
            assertFalse(isEnrolledPlayer.value())
            assertNull(keyStorage.get("key-$a"))
        }
        StorageManager[context, b].run {
            assertTrue(isEnrolledPlayer.value())
            assertEquals("key-$b", keyStorage.get("key-$b")?.keyId)
        }

        // An id that is not registered is ignored: its storage stays.
        StorageManager[context, a].isEnrolledPlayer.set(true)
        manager.removeDeviceId(context, a)
        assertTrue(StorageManager[context, a].isEnrolledPlayer.value())
    }

    @Test
    fun certificateStatePerDeviceAndAcrossAllAndUsersStatus() {
        manager.addDeviceId(a)
        manager.addDeviceId(b)
        // With neither device flagged the aggregate check is false; once any single device (b
        // here) is flagged it turns true.
        assertFalse(manager.hasDownloadedServiceCertificates(context))

        downloaded(b).set(true)
        assertTrue(manager.hasDownloadedServiceCertificates(context))
        // An empty device id is answered like the call without an id, so it is true because b is
        // flagged.
        assertTrue(manager.hasDownloadedServiceCertificates(context, ""))
        assertTrue(manager.hasDownloadedServiceCertificates(context, b))
        assertFalse(manager.hasDownloadedServiceCertificates(context, a))

        downloaded(a).set(true)
        // Resetting with an id clears only that device; the call without an id afterwards clears
        // every registered device.
        manager.resetDownloadedServiceCertificates(context, a)
        assertFalse(manager.hasDownloadedServiceCertificates(context, a))
        assertTrue(manager.hasDownloadedServiceCertificates(context, b))
        manager.resetDownloadedServiceCertificates(context)
        assertFalse(manager.hasDownloadedServiceCertificates(context))

        StorageManager[context, a].isEnrolledPlayer.set(true)
        val status = manager.usersStatus(context)
        // The status text must contain each device's userState() verbatim, a deviceId line for a,
        // and the enrolled flag just set.
        listOf(a, b).forEach { assertTrue(status.contains(StorageManager[context, it].userState())) }
        assertTrue(status.contains("deviceId: $a\n") && status.contains("isEnrolledPlayer: true"))
    }

    @Test
    fun certificatesStoredMoreThanSevenDaysAgoForceANewDownload() {
        manager.addDeviceId(a)
        downloaded(a).set(true)
        val certificates = listOf("ZeeService", "NCWService").associateWith { newEcKeyPair().public.encoded.toHexString() }
        assertTrue(CertificateStore.store(CertificatesResponse(certificates)))

        MultiDeviceManager.initialize(context) // a launch within the 7 days keeps the state
        assertTrue(downloaded(a).value())

        // Backdating the timestamp under updatedCertificates_setAt by seven days plus one second
        // makes the next initialize treat the certificates as expired, resetting the downloaded
        // flags.
        context.getSharedPreferences(MultiDeviceManager.GROUP, Context.MODE_PRIVATE).edit()
            .putLong("updatedCertificates_setAt", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) - 1000)
            .commit()
        MultiDeviceManager.initialize(context)
        assertFalse(downloaded(a).value())
        assertFalse(manager.hasDownloadedServiceCertificates(context))
    }
}
