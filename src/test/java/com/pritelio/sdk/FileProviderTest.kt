/*
 * Checks that the SDK's FileProvider subclass hands out content URIs under its authority for the
 * files it shares, and refuses other files.
 */
package com.pritelio.sdk

import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import com.pritelio.sdk.logger.PritelioFileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileProviderTest {

    private val authority = "com.pritelio.sdk.fileprovider"

    @Test
    fun sharesSdkFilesByContentUri() {
        val context = RuntimeEnvironment.getApplication()
        // Registers the provider with Robolectric so the content resolver can open the URI below.
        Robolectric.setupContentProvider(PritelioFileProvider::class.java)
        val file = File(context.filesDir, "pritelio/logs.txt").apply {
            parentFile!!.mkdirs()
            writeText("log line")
        }

        val uri = FileProvider.getUriForFile(context, authority, file)

        assertEquals("content", uri.scheme)
        assertEquals(authority, uri.authority)
        // Reading through the content resolver returns the file's exact bytes.
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals("log line".toByteArray(), bytes)
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesFilesOutsideItsFolder() {
        val context = RuntimeEnvironment.getApplication()
        // The shared file above lies under filesDir/pritelio, while this one lies directly in
        // filesDir. getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        val file = File(context.filesDir, "other.txt").apply { writeText("x") }
        FileProvider.getUriForFile(context, authority, file)
    }
}
