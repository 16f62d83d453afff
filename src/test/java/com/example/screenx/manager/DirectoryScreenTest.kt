/*
 * Walks the device directory screen end to end over two devices seeded in the database. It covers
 * the licensed-first ordering, search by comment, adding a known code with its length check,
 * copying a code, saving a trimmed comment, and moving the licence between the two cards. After
 * the transfer it expects the order to flip, since the ordering follows the licence.
 */
package com.example.screenx.manager

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.screenx.manager.prefs.DirectoryIndexStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device directory, opened from the main screen, over two known devices in the stand-in database. */
@RunWith(RobolectricTestRunner::class)
class DirectoryScreenTest {
    @get:Rule(order = 0) val host = AppHostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The index picks between cards that show the same button text; cards appear in list order.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /**
     * Uses the node's vertical position in the root to compare where two cards sit in the list.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    private fun licensed(code: String) = pairingsDb(rule.activity).read("pairings/$code/licensed").getValue(Boolean::class.java)

    @Test
    fun listSearchAddCommentCopyTransferAndBack() {
        val context = rule.activity
        // Path keys let one update write both pairings under pairings/.
        pairingsDb(context).reference.updateChildren(
            mapOf(
                "pairings/AB12" to mapOf("m3u_url" to "http://tv.example/a.m3u", "updated_at" to 9L),
                "pairings/XY99" to mapOf("m3u_url" to "http://tv.example/x.m3u", "comment" to "Soba 305", "licensed" to true),
            )
        )
        // Codes are added in lowercase, which the index stores uppercased.
        DirectoryIndexStore.addCode(context, "ab12")
        DirectoryIndexStore.addCode(context, "xy99")
        rule.awaitUpdateCheck()
        click("Openall direktorij")

        // Waits for XY99's URL as a sign that the list has loaded from the database.
        rule.waitForText("http://tv.example/x.m3u")
        // XY99 is licensed and AB12 is not, so XY99 sits higher even though only AB12 has an
        // updated_at.
        assertTrue("licensed first", top("XY99") < top("AB12"))
        rule.onNodeWithText("Soba 305").assertExists()
        rule.onNodeWithText("http://tv.example/a.m3u").assertExists()

        val search = rule.onNodeWithText("Pretraži po kodu", substring = true)
        // "soba" matches XY99's comment "Soba 305", so the search also looks at comments and
        // ignores case; AB12 drops out.
        search.performTextInput("soba")
        rule.onNodeWithText("AB12").assertDoesNotExist()
        rule.onNodeWithText("XY99").assertExists()
        // Clears the filter so both cards are visible for the steps below.
        search.performTextReplacement("")

        val add = rule.onNodeWithText("Dodaj poznati kod")
        // Three characters trigger the minimum-length snackbar instead of an add.
        add.performTextInput("ab1")
        click("Dodaj")
        rule.awaitSnackbar("Kod mora imati najmanje 4 znaka.")
        add.performTextInput("cd34")
        click("Dodaj")
        rule.waitForText("CD34")

        // The first copy button belongs to XY99, the top card.
        click("📋 Kopiraj")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("XY99", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A keyboard's trailing space: the card shows the comment as stored, trimmed.
        rule.onAllNodesWithText("Komentar (npr. TV u dnevnoj sobi)")[1].performTextInput("Hodnik ")
        // Index 1 is AB12's card, the second in the licensed-first order.
        click("Spremi komentar", 1)
        // The stored comment is "Hodnik" without the trailing space.
        rule.await {
            pairingsDb(context).read("pairings/AB12/comment").getValue(String::class.java) == "Hodnik"
        }
        rule.waitForText("Hodnik")

        // Entering XY99's own code is refused with the different-codes message.
        click("Prebaci licencu")
        rule.onNodeWithText("Kod novog uređaja").performTextInput("xy99")
        rule.onNodeWithText("Prebaci").performClick()
        rule.awaitSnackbar("Kodovi moraju biti različiti.")
        click("Prebaci licencu")
        rule.onNodeWithText("Kod novog uređaja").performTextInput("ab12")
        rule.onNodeWithText("Prebaci").performClick()
        // After the licence moves to AB12, AB12 must rise above XY99 once the list refreshes.
        rule.waitForText("Licenca prebačena s XY99 na AB12.")
        assertEquals(false to true, licensed("XY99") to licensed("AB12"))
        rule.await { top("AB12") < top("XY99") }

        // The back button returns to the main screen, identified by its title.
        click("← Natrag")
        rule.waitForText("tvX Manager")
    }
}
