package com.example.screenx.manager

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.example.screenx.manager.firebase.FirebasePairingSender
import com.example.screenx.manager.stubs.FakeAndroidKeyStore
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Runs before the activity starts: the device keystore stand-in, and no FirebaseApp left from an earlier
 * test, so that each test starts with empty stand-in databases and accounts. The view model factory's
 * static instance keeps the first test's Application (a device has only one): it is dropped too.
 */
class AppHostRule : TestWatcher() {
    override fun starting(description: Description) {
        FakeAndroidKeyStore.install()
        FirebaseApp.clearInstancesForTest()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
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

const val PAIRINGS_DB = "https://project-placeholder-default-rtdb.firebasedatabase.example"

/** The pairing database as the app's code sees it. */
fun pairingsDb(context: Context): FirebaseDatabase {
    FirebasePairingSender.ensureFirebase(context)
    return FirebaseDatabase.getInstance(PAIRINGS_DB)
}

fun FirebaseDatabase.read(path: String): DataSnapshot = getReference(path).get().result

/** Waits for work the app hands to the main thread and to background threads. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** A snackbar's message shows, then goes, uncovering what lay under it. */
fun ComposeTestRule.awaitSnackbar(text: String) {
    waitForText(text)
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
}
