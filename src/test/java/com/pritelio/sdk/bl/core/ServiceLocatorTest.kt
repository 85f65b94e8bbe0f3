/*
 * Checks the verifiers and takeover repository that ServiceLocator hands out, using fresh EC key
 * pairs. In these tests zee and ncw are the stored ZeeService and NCWService certificates, and
 * other is a signer with no stored certificate. setUp stores both certificates through
 * CertificateStore before each test. tearDown removes every verifier held per CertificateType and
 * clears the device list, so each test builds its verifiers from freshly stored certificates.
 * Tokens are built locally by jwt() in the header.payload.signature form, so a test can sign with
 * any chosen key or tamper with a single part.
 */
package com.pritelio.sdk.bl.core

import com.pritelio.backend.encryptShare
import com.pritelio.backend.newEcKeyPair
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.core.storage.CertificateType
import java.security.KeyPair
import java.security.Signature
import java.util.Base64
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceLocatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val locator = ServiceLocator.getInstance()
    private val zee = newEcKeyPair()
    private val ncw = newEcKeyPair()
    private val other = newEcKeyPair()
    /**
     * URL-safe Base64 without padding, used for all three JWT parts.
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /**
     * Null keys are dropped, so a response can lack one of the two certificates.
     */
    private fun certificates(zeeKey: String?, ncwKey: String?) =
        CertificatesResponse(mapOf("ZeeService" to zeeKey, "NCWService" to ncwKey).filterValues { it != null }.mapValues { it.value!! })

    private fun hex(keys: KeyPair) = keys.public.encoded.toHexString()

    private fun b64(text: String) = encoder.encodeToString(text.toByteArray())

    /** A JWT as the backend issues it: SHA256withECDSA (DER) over "<header>.<payload>". */
    private fun jwt(signer: KeyPair, payload: String): String {
        val signed = "${b64("""{"alg":"ES256"}""")}.${b64(payload)}"
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signer.private)
            update(signed.toByteArray(Charsets.US_ASCII))
            sign()
        }
        // The third part is the raw signature bytes, encoded with the same encoder.
        return "$signed.${encoder.encodeToString(signature)}"
    }

    @Before
    fun setUp() {
        MultiDeviceManager.initialize(context)
        assertTrue(CertificateStore.store(certificates(hex(zee), hex(ncw))))
    }

    @After
    fun tearDown() {
        // Every verifier cached per type is removed, so none built from this test's keys is reused
        // by the next.
        CertificateType.values().forEach { type -> type.signatureVerifiers.values.forEach { it.remove() } }
        MultiDeviceManager.instance.clear()
    }

    @Test
    fun payloadVerifierPerTypeAcceptsOnlyWhatItsStoredCertificateSigned() {
        val payload = """{"keyId":"k1","status":"READY"}"""
        val zeeVerifier = locator.payloadVerifier(CertificateType.ZeeService)!!
        assertEquals(payload, zeeVerifier.verify(jwt(zee, payload)))
        assertEquals(payload, locator.getNcwJWTVerifier().verify(jwt(ncw, payload)))
        // A token signed by the NCW key fails the Zee verifier, so each type checks only against
        // its own certificate; rejection returns null rather than throwing.
        assertNull(zeeVerifier.verify(jwt(ncw, payload)))
        assertNull(locator.getJwtVerifier().verify(jwt(other, payload)))
        val (header, _, signature) = jwt(zee, payload).split('.')
        // Altering the payload under the original signature must fail, as must a token with only
        // two parts or with a signature part that is not Base64.
        assertNull(zeeVerifier.verify("$header.${b64(payload.replace("READY", "ERROR"))}.$signature"))
        assertNull(zeeVerifier.verify("$header.$signature"))
        assertNull(zeeVerifier.verify("$header.${b64(payload)}.not*base64"))
        assertNull(locator.metadataPayloadVerifier(null))

        // A response missing a certificate, or with one that is no key, stores nothing.
        assertFalse(CertificateStore.store(certificates(hex(other), null)))
        assertFalse(CertificateStore.store(certificates("00ff", hex(other))))
        // After both failed stores the Zee verifier still rejects other and accepts zee, so a
        // failed store leaves the earlier certificates in place.
        assertNull(zeeVerifier.verify(jwt(other, payload)))
        assertEquals(payload, zeeVerifier.verify(jwt(zee, payload)))
    }

    @Test
    fun certificateVerifierAcceptsOnlyPlayerCertificatesIssuedByAStoredServiceCertificate() {
        val player = newEcKeyPair()
        val verifier = locator.getCertificateVerifier()
        val payload = """{"playerId":"p-${UUID.randomUUID()}","publicKey":"${hex(player)}"}"""
        // An NCW-signed token yields the player's PublicKey decoded from the hex publicKey field;
        // a token from an unknown signer, one with no publicKey, or one whose publicKey is not a
        // key gives null.
        assertEquals(player.public, verifier.verify(jwt(ncw, payload)))
        assertNull(verifier.verify(jwt(other, payload)))
        assertNull(verifier.verify(jwt(ncw, """{"playerId":"p-${UUID.randomUUID()}"}""")))
        assertNull(verifier.verify(jwt(ncw, """{"playerId":"p","publicKey":"${UUID.randomUUID()}"}""")))
    }

    @Test
    fun takeoverRepoDecryptsWhatWasEncryptedToItsPublicKey() {
        val deviceId = "tcore-${UUID.randomUUID()}"
        // Two repos obtained for the same device id are expected to hold different key pairs:
        // below, otherRepo cannot decrypt a share encrypted to repo's key.
        val repo = locator.getTakeoverRepo(context, deviceId)
        val share = ByteArray(32) { (it + 1).toByte() }
        // As MPCSigner.handleTakeoverMessage stores and reads a cloud player share.
        repo.preference.setEncryptedValue(fromHexString(encryptShare(repo.publicKey(), share)), "key-1", ByteArray(16), ByteArray(16))
        // The decrypted bytes come back through result.
        assertArrayEquals(share, repo.preference.value("key-1", CharArray(0)).result)

        val otherRepo = locator.getTakeoverRepo(context, deviceId)
        otherRepo.preference.setEncryptedValue(fromHexString(encryptShare(repo.publicKey(), share)), "key-2", ByteArray(16), ByteArray(16))
        // A decryption failure is reported through error with a null result, not thrown.
        val refused = otherRepo.preference.value("key-2", CharArray(0))
        assertNull(refused.result)
        assertNotNull(refused.error)
    }
}
