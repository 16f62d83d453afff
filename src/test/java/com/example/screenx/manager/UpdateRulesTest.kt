/*
 * Tests the update check and the APK download against a local HTTP server. checkForUpdate is given
 * an installed versionCode of 11 and one or more manifest addresses. It must report
 * UpdateAvailable only for a newer manifest with an APK URL. A failed address falls through to the
 * next, and missing, HTML and unreachable manifests map to their error messages. The download test
 * checks the HTTP-error and empty-body failures.
 */
package com.example.screenx.manager

import androidx.test.core.app.ApplicationProvider
import com.example.screenx.manager.LocalHttpServer.Companion.manifest
import com.example.screenx.manager.update.AppUpdateCheckResult
import com.example.screenx.manager.update.AppUpdateDownloadManager
import com.example.screenx.manager.update.AppUpdateInfo
import com.example.screenx.manager.update.AppUpdateRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * Routes are built from the server's base address, so APK URLs point back at the same server.
     */
    @get:Rule val server = LocalHttpServer { base ->
        mapOf(
            "/v12.json" to (200 to manifest(12, "$base/app.apk")),
            "/v11.json" to (200 to manifest(11, "$base/app.apk")),
            "/no-apk.json" to (200 to manifest(12, " ")),
            "/html.json" to (200 to "<!DOCTYPE html><p>12</p>"),
            "/error.json" to (500 to "{}"),
            "/app.apk" to (200 to "APK"),
            "/empty.apk" to (200 to ""),
        )
    }

    /**
     * Paths without a scheme are prefixed with the server base; full URLs are passed through
     * unchanged.
     */
    private fun check(vararg paths: String) = runBlocking {
        AppUpdateRepository.checkForUpdate(11, paths.map { if (it.startsWith("http")) it else server.base + it })
    }

    @Test
    fun manifestRulesAndFallbacks() {
        // The manifest's release notes " Popravci " come back trimmed to "Popravci".
        val expected = AppUpdateInfo(12, "1.8", server.base + "/app.apk", "Popravci")
        assertEquals(AppUpdateCheckResult.UpdateAvailable(expected), check("/v12.json"))
        // versionCode 11 equals the installed 11, so no update is offered.
        assertEquals(AppUpdateCheckResult.UpToDate, check("/v11.json"))
        // a failing address falls through to the next one
        assertEquals(AppUpdateCheckResult.UpdateAvailable(expected), check("/error.json", "/v12.json"))
        // a manifest without an APK is no update
        assertEquals(AppUpdateCheckResult.UpToDate, check("/no-apk.json"))

        val missing = check("/missing.json") as AppUpdateCheckResult.Error
        // A 404 yields the file-missing message; startsWith allows further text after it.
        assertTrue(missing.message, missing.message.startsWith("Datoteka tvx-manager-update.json nije na serveru (HTTP 404)."))
        // an HTML page is no manifest, like no server at all
        for (unavailable in listOf(check("/html.json"), check("http://127.0.0.1:9/tvx-manager-update.json"))) {
            val message = (unavailable as AppUpdateCheckResult.Error).message
            assertTrue(message, message.startsWith("Manifest za ažuriranje nije dostupan."))
        }
    }

    @Test
    fun downloadFailsOnHttpErrorOrEmptyBody() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The update info carries only a URL that matters here; the other fields are fixed.
        fun download(path: String) = runBlocking {
            AppUpdateDownloadManager.download(context, AppUpdateInfo(12, "1.8", server.base + path, ""))
        }
        // A successful download returns a file holding the served bytes.
        assertEquals("APK", download("/app.apk").getOrThrow().readText())
        assertEquals(
            "Preuzimanje ažuriranja nije uspjelo (HTTP 404).",
            download("/missing.apk").exceptionOrNull()?.message
        )
        // A 200 response with an empty body still fails.
        assertEquals("Preuzeta datoteka ažuriranja je prazna.", download("/empty.apk").exceptionOrNull()?.message)
    }
}
