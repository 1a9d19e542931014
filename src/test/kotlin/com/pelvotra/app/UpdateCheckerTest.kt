/*
 * Checks how UpdateChecker compares version strings and how it picks between an update manifest
 * and a latest-release answer. Both answers come from a MockWebServer whose responses each test
 * sets through two volatile fields. `start` points UpdateConfig at that server by setting system
 * properties just long enough for UpdateConfig to read them, then restores the previous values.
 */
package com.pelvotra.app

import com.pelvotra.app.data.UpdateChecker
import com.pelvotra.app.data.UpdateConfig
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * UpdateChecker's rules. Plain JVM code, so a plain runner: its own class loader gets its own
 * UpdateConfig, pointed here at a local server whose answers each case sets (the app's Robolectric
 * sandbox keeps the stubs/ addresses).
 */
class UpdateCheckerTest {
    @Test
    fun versionsCompareByNumbers() {
        assertTrue(UpdateChecker.isNewer("1.0.30"))
        assertTrue(UpdateChecker.isNewer("v1.0.100"))
        assertTrue(UpdateChecker.isNewer("1.1"))
        assertTrue(UpdateChecker.isNewer("1.0.29.1"))
        assertFalse(UpdateChecker.isNewer("1.0.29"))
        assertFalse(UpdateChecker.isNewer("V1.0.29+build7"))
        assertFalse(UpdateChecker.isNewer("1.0.3"))
        assertFalse("a single number is no version", UpdateChecker.isNewer("2"))
        assertFalse(UpdateChecker.isNewer("1.x.40"))
        assertFalse(UpdateChecker.isNewer(null))
        assertTrue("a suffix after - is ignored", UpdateChecker.isNewer("1.0.31-rc1"))
    }

    /**
     * A usable manifest wins over the release. A missing or unparsable manifest falls back to the
     * release, and a prerelease or a release without an APK asset gives null rather than an older
     * answer.
     */
    @Test
    fun manifestFirstThenReleaseWithoutPrereleases() = runBlocking {
        manifest = """{"version":"1.0.40","title":"四十","notes":"n","downloadUrl":"http://x/a.apk","force":false}"""
        release = release("v1.0.41", false)
        assertEquals("四十", UpdateChecker.latestRelease()?.title)
        assertEquals(false, UpdateChecker.latestRelease()?.force)

        manifest = null
        val fromRelease = UpdateChecker.latestRelease()
        assertEquals("v1.0.41", fromRelease?.version)
        assertEquals("http://x/app.apk", fromRelease?.downloadUrl)
        // An answer built from a release is marked as forced, unlike the manifest above, which
        // says `force: false`.
        assertEquals(true, fromRelease?.force)

        manifest = """{"version":"garbage","title":"t","downloadUrl":"http://x/a.apk"}"""
        assertEquals("an unusable manifest falls back", "v1.0.41", UpdateChecker.latestRelease()?.version)

        release = release("v1.0.42", true)
        assertNull("a prerelease is skipped", UpdateChecker.latestRelease())
        release = """{"tag_name":"v1.0.43","prerelease":false,"assets":[{"name":"notes.txt","browser_download_url":"http://x/n"}]}"""
        assertNull("a release without an APK is skipped", UpdateChecker.latestRelease())
    }

    private fun release(tag: String, pre: Boolean) =
        """{"tag_name":"$tag","name":"","prerelease":$pre,"assets":[{"name":"App.APK","browser_download_url":"http://x/app.apk"}]}"""

    companion object {
        /**
         * Volatile because the dispatcher reads these fields on MockWebServer's threads, while the
         * tests write them on the test thread.
         */
        @Volatile var manifest: String? = null
        @Volatile var release: String? = null
        private val server = MockWebServer()

        @BeforeClass @JvmStatic fun start() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // A path ending in update.json gets the manifest and every other path gets the
                    // release. A null field turns into a 404.
                    val body = if (request.path!!.endsWith("update.json")) manifest else release
                    return if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body)
                }
            }
            server.start()
            val saved = listOf("pelvotra.updateBaseUrl", "pelvotra.releaseApi").associateWith { System.getProperty(it) }
            System.setProperty("pelvotra.updateBaseUrl", server.url("/updates/").toString())
            System.setProperty("pelvotra.releaseApi", server.url("/releases/latest").toString())
            // Reading MANIFEST_URL while the properties are set is what makes UpdateConfig take
            // the server's address. If UpdateConfig was initialised before this point, it keeps
            // its old URL and this check fails.
            check(UpdateConfig.MANIFEST_URL.startsWith(server.url("/").toString())) { "UpdateConfig was read before" }
            // Restores each property to its previous value, or clears it if it was unset.
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }

        @AfterClass @JvmStatic fun stop() = server.shutdown()
    }
}
