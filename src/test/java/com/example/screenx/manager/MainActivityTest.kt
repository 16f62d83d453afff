/*
 * Checks what the main screen keeps across an activity recreation. The Jellyfin host, username and
 * password are persisted through ManagerPrefs and shown again after recreation. The TV code and
 * M3U URL are stored as empty strings and are no longer shown.
 */
package com.example.screenx.manager

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.screenx.manager.prefs.ManagerPrefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val host = AppHostRule()
    /**
     * Order 1 makes the Compose rule run inside AppHostRule.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun jellyfinLoginSurvivesRecreationWhileCodeAndUrlAreCleared() {
        rule.awaitUpdateCheck()
        rule.onNodeWithText("tvX Manager").assertExists()
        rule.onNodeWithText("TV kod s ekrana").performTextInput("ab12")
        rule.onNodeWithText("IPTV M3U URL").performTextInput("http://tv.example/a.m3u")
        rule.onNodeWithText("Dodirni za izmjenu").performScrollTo().performClick()
        // Index 1 picks the editable host field in the dialog opened by the tap above.
        rule.onAllNodesWithText("Jellyfin Host")[1].performTextReplacement("h:8906")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Jellyfin Username").performTextInput("ana")
        rule.onNodeWithText("Jellyfin Password").performTextInput("tajna 1")
        // Lets pending state writes finish before the recreation.
        rule.waitForIdle()

        // Recreates the activity, so what follows must come from the stored state.
        rule.activityRule.scenario.recreate()
        rule.awaitUpdateCheck()

        rule.onNodeWithText("h:8096").assertExists()
        rule.onNodeWithText("ana").assertExists()
        // The password is read back from storage, since the UI check does not show its value.
        val stored = ManagerPrefs.load(rule.activity)
        assertEquals("tajna 1", stored.jellyfinPassword)
        assertEquals("" to "", stored.tvCode to stored.m3uUrl)
        rule.onNodeWithText("AB12").assertDoesNotExist()
        rule.onNodeWithText("http://tv.example/a.m3u").assertDoesNotExist()
    }
}
