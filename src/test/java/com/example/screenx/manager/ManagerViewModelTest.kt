/*
 * Tests ManagerViewModel's input checks and the licence-by-code flow without any UI. Each invalid
 * request must set errorMessage and write nothing to the pairings node. A valid licence request
 * writes only {licensed: true} for that code, adds the code to the directory index and shows a
 * toast. The second test polls isActivatingLicense while idling the main looper until the request
 * finishes.
 */
package com.example.screenx.manager

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.screenx.manager.prefs.DirectoryIndexStore
import com.example.screenx.manager.prefs.ManagerFormState
import com.example.screenx.manager.ui.ManagerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManagerViewModelTest {
    @get:Rule val host = AppHostRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun invalidRequestsShowTheirMessageAndWriteNothing() {
        // One view model is reused across the cases, so each error must overwrite the previous
        // one.
        val viewModel = ManagerViewModel(app)
        val url = "http://tv.example/a.m3u"
        val cases = listOf(
            ManagerFormState(tvCode = " ab1 ", m3uUrl = url) to "Unesite TV kod s ekrana (min. 4 znaka).",
            ManagerFormState(tvCode = "AB12", m3uUrl = "tv.example/a.m3u") to "M3U URL mora počinjati s http:// ili https://",
            ManagerFormState(tvCode = "AB12", m3uUrl = url, extraM3uUrls = listOf(" ", "ftp://x")) to
                "Svaki dodatni M3U URL mora počinjati s http:// ili https://",
            ManagerFormState(tvCode = "AB12", m3uUrl = url, jellyfinHost = "h:8096", jellyfinUsername = "ana") to
                "Za Jellyfin račun unesite host, korisničko ime i lozinku (sva tri polja).",
            ManagerFormState(tvCode = "AB12", vodByMonthUrl = "vod") to "Svaki VOD URL mora počinjati s http:// ili https://",
            ManagerFormState(tvCode = "AB12", extraM3uUrls = listOf(url)) to
                "Unesite barem jedno: M3U listu, Jellyfin račun ili VOD listu.",
        )
        for ((form, message) in cases) {
            // An empty callback is passed; these cases stop at validation.
            viewModel.activateTv(form) {}
            assertEquals(message, viewModel.errorMessage.value)
        }
        // A blank playlist name fails the removal request.
        viewModel.removePlaylistFromTv("AB12", "   ")
        assertEquals("Unesite naziv liste za brisanje (npr. \"List 2\").", viewModel.errorMessage.value)
        // Wiping also applies the four-character minimum to the code.
        viewModel.wipeTvFromTv("AB1")
        assertEquals("Unesite TV kod s ekrana (min. 4 znaka).", viewModel.errorMessage.value)

        // A null pairings node proves that none of the rejected requests reached the database.
        assertNull(pairingsDb(app).read("pairings").getValue(Any::class.java))
    }

    @Test
    fun licenceByCodeNeedsFourCharactersThenLicensesOnlyThatTv() {
        val viewModel = ManagerViewModel(app)
        // " q1 " trims to two characters, below the minimum of four.
        viewModel.activateLicenseByCode(" q1 ")
        assertEquals("Unesite kod za aktivaciju s ekrana (min. 4 znaka).", viewModel.errorMessage.value)

        viewModel.activateLicenseByCode(" qq12 ")
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper on every pass so work posted back to the main thread runs; the
        // 10-second cap ends the loop even if the flag never clears.
        while (viewModel.isActivatingLicense.value && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val pairings = pairingsDb(app).read("pairings")
        // The whole pairings node holds just QQ12 with licensed true, so the code was trimmed and
        // uppercased and no other field was written.
        assertEquals(mapOf("QQ12" to mapOf("licensed" to true)), pairings.getValue(Any::class.java))
        assertEquals(setOf("QQ12"), DirectoryIndexStore.getCodes(app))
        // The latest toast confirms the licensed code.
        assertEquals("Licenca aktivirana za QQ12.", ShadowToast.getTextOfLatestToast())
    }
}
