/*
 * Exercises the account and backup layer directly, without the UI. The first test checks each
 * failure message that AuthRepository and DirectoryBackupRepository return inside a Result. The
 * second test shows how codes added to or removed from DirectoryIndexStore are mirrored under
 * admin_directory/<uid>/codes while a user is signed in. Because the test does not assume the
 * backup is written by the time addCode returns, it polls the database for each expected state.
 */
package com.example.screenx.manager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.screenx.manager.firebase.AuthRepository
import com.example.screenx.manager.firebase.DirectoryBackupRepository
import com.example.screenx.manager.prefs.DirectoryIndexStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    @get:Rule val host = AppHostRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Returns null for a successful Result, so asserting a message also fails when the call
     * unexpectedly succeeds.
     */
    private fun message(result: Result<*>) = result.exceptionOrNull()?.message

    @Test
    fun authFailuresComeBackAsTheirSentences() = runBlocking {
        assertEquals("Email ili lozinka nisu ispravni.", message(AuthRepository.signUp(context, "a.b.hr", "secret1")))
        // The padded address is accepted, and the next sign-up with the bare address is refused as
        // a duplicate, so the email is trimmed before the account is created.
        AuthRepository.signUp(context, " a@b.hr ", "secret1").getOrThrow()
        assertEquals(
            "Već postoji račun s tim emailom — probaj se prijaviti.",
            message(AuthRepository.signUp(context, "a@b.hr", "secret2"))
        )
        // Signing out first is the precondition for the not-signed-in error that
        // restoreIntoLocalIndex returns below.
        AuthRepository.signOut(context)
        assertNull(AuthRepository.currentUser(context))
        assertEquals("Ne postoji račun s tim emailom.", message(AuthRepository.signIn(context, "c@d.hr", "secret1")))
        assertEquals("Nisi prijavljen.", message(DirectoryBackupRepository.restoreIntoLocalIndex(context)))
    }

    @Test
    fun backupFollowsTheIndexWhileSignedIn() = runBlocking {
        val uid = AuthRepository.signUp(context, "a@b.hr", "secret1").getOrThrow().uid
        val codes = DirectoryBackupRepository.database(context).getReference("admin_directory/$uid/codes")
        fun backedUp() = codes.get().result.children.map { it.key }.toSet()
        // Polls every 20 ms for up to 10 seconds, then asserts once more so that a timeout reports
        // the set actually found.
        fun awaitBackup(expected: Set<String>) {
            val end = System.currentTimeMillis() + 10_000
            while (backedUp() != expected && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(expected, backedUp())
        }
        DirectoryIndexStore.addCode(context, "ab12")
        DirectoryIndexStore.addCode(context, "cd34")
        // Lowercase input shows up as uppercase keys, matching the normalisation
        // DirectoryIndexStore applies.
        awaitBackup(setOf("AB12", "CD34"))
        DirectoryIndexStore.removeCode(context, "cd34")
        awaitBackup(setOf("AB12"))

        // Clearing the preferences drops the local index without any removeCode call, so AB12
        // stays in the backup; adding EF56 then yields {AB12, EF56}, showing that codes are backed
        // up one at a time rather than replaced by the local set.
        context.getSharedPreferences("tvx_manager_directory", 0).edit().clear().commit()
        DirectoryIndexStore.addCode(context, "EF56")
        awaitBackup(setOf("AB12", "EF56"))
        // Restore reports two codes and rebuilds the local index from the backup, bringing AB12
        // back next to EF56.
        assertEquals(2, DirectoryBackupRepository.restoreIntoLocalIndex(context).getOrThrow())
        assertEquals(setOf("AB12", "EF56"), DirectoryIndexStore.getCodes(context))
    }
}
