/*
 * Drives the main screen's three pairing actions against the database: activate, remove a
 * playlist, and wipe. The setup gives AB12 a comment and a licence and types the code into the
 * form. Each test then clicks one action, waits for its toast and inspects pairings/AB12. Activate
 * and wipe leave the comment and licence in place.
 */
package com.example.screenx.manager

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.screenx.manager.firebase.FirebasePairingSender
import com.example.screenx.manager.firebase.TvPairingPayload
import com.example.screenx.manager.prefs.DirectoryIndexStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The three pairing jobs of the main screen, against the stand-in database. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule(order = 0) val host = AppHostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the database is looked up from the current activity each time.
     */
    private val db get() = pairingsDb(rule.activity)

    @Before
    fun directoryKnowsTheTv() {
        // Seeds the directory fields that activate and wipe must preserve.
        db.getReference("pairings/AB12").updateChildren(mapOf("comment" to "soba 305", "licensed" to true))
        rule.awaitUpdateCheck()
        // Lowercase input; the writes below land under AB12, so the code is uppercased.
        rule.onNodeWithText("TV kod s ekrana").performTextInput("ab12")
    }

    private fun clickAndAwaitToast(button: String, toast: String) {
        rule.onNodeWithText(button).performScrollTo().performClick()
        // Waits until the latest toast matches, since the database write completes after the
        // click.
        rule.await { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun activateWritesThePairingAndKeepsTheDirectoryFields() {
        rule.onNodeWithText("IPTV M3U URL").performTextInput("http://tv.example/a.m3u")
        // Two clicks add fields #2 and #3.
        repeat(2) { rule.onNodeWithText("+ Dodaj još jednu M3U listu").performScrollTo().performClick() }
        rule.onNodeWithText("IPTV M3U URL #2").performScrollTo().performTextInput("http://tv.example/b.m3u")
        rule.onNodeWithText("IPTV M3U URL #3").performScrollTo().performTextInput("http://tv.example/c.m3u")
        // Removes the first Ukloni entry; the assertion below shows that was #2, leaving c.m3u as
        // the only extra URL.
        rule.onAllNodesWithText("Ukloni")[0].performScrollTo().performClick()
        clickAndAwaitToast("AKTIVIRAJ UREĐAJ", "Uspješno poslano!")

        val tv = db.read("pairings/AB12")
        assertEquals("http://tv.example/a.m3u", tv.child("m3u_url").getValue(String::class.java))
        assertEquals(
            listOf("http://tv.example/c.m3u"),
            tv.child("extra_m3u_urls").children.map { it.getValue(String::class.java) }
        )
        // Only positivity is checked, since the exact timestamp varies from run to run.
        assertTrue(tv.child("updated_at").getValue(Long::class.java)!! > 0)
        assertEquals("soba 305", tv.child("comment").getValue(String::class.java))
        assertEquals(true, tv.child("licensed").getValue(Boolean::class.java))
        // Activation also adds the code to the local directory index.
        assertEquals(setOf("AB12"), DirectoryIndexStore.getCodes(rule.activity))
    }

    @Test
    fun removePlaylistWritesOneRequestWithTheTrimmedName() {
        // The name is padded; the toast and the stored playlist_name show the trimmed "List 2".
        rule.onNodeWithText("Naziv liste za brisanje").performTextInput(" List 2 ")
        clickAndAwaitToast("Obriši listu", "Zahtjev za brisanje liste \"List 2\" poslan.")

        val request = db.read("pairings/AB12/remove_playlist_request")
        assertEquals("List 2", request.child("playlist_name").getValue(String::class.java))
        assertTrue(request.child("requested_at").getValue(Long::class.java)!! > 0)
    }

    @Test
    fun wipeClearsWhatWasSentButNotTheDirectoryFields() {
        // Writes a full pairing and a removal request first, so the wipe has something to clear.
        runBlocking {
            FirebasePairingSender.activateTv(
                rule.activity, "AB12",
                TvPairingPayload("http://tv.example/a.m3u", listOf("http://tv.example/b.m3u"), "h:8096", "ana", "pw")
            )
            FirebasePairingSender.removePlaylist(rule.activity, "AB12", "List 1")
        }
        clickAndAwaitToast("OBRIŠI SVE I ZAKLJUČAJ TV", "Sve obrisano, TV je zaključan!")

        val tv = db.read("pairings/AB12")
        // After the wipe, only comment, licensed and updated_at remain; the M3U, Jellyfin and
        // removal-request fields are gone.
        assertEquals(setOf("comment", "licensed", "updated_at"), tv.children.map { it.key }.toSet())
    }
}
