package com.example.screenx.manager

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.screenx.manager.stubs.FakeAndroidKeyStore
import com.google.firebase.FirebaseApp
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Runs before the activity starts: the device keystore stand-in, and no FirebaseApp left from an earlier
 * test, so that each test starts with empty stand-in databases and accounts.
 */
class AppHostRule : TestWatcher() {
    override fun starting(description: Description) {
        FakeAndroidKeyStore.install()
        FirebaseApp.clearInstancesForTest()
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The launch's update check (no manifest server here) is over once its button is back and its
 * message stands inline, and its snackbar is gone.
 */
fun ComposeTestRule.awaitUpdateCheck() {
    waitForText("Provjeri update")
    val message = hasText("Manifest za ažuriranje nije dostupan", substring = true)
    waitUntil(10_000) { onAllNodes(message).fetchSemanticsNodes().size == 1 }
}
