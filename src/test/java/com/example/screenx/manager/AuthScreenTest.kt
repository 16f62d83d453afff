/*
 * Drives the directory's cloud sign-in through MainActivity's Compose UI. It registers an account,
 * adds a code, and waits until that code appears in the realtime database under the new user's id.
 * It then signs out, wipes the local directory preferences and signs back in, expecting the code
 * to be restored from the backup. Along the way it checks the weak-password, wrong-password and
 * unknown-account messages, which shows that each failure leaves the form usable for the next
 * attempt.
 */
package com.example.screenx.manager

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The directory's cloud backup: register, back up a code, sign out, lose the local list, sign in again. */
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    /**
     * Order 0 makes AppHostRule the outer rule, so its setup runs before the Compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val host = AppHostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls first, because the target may sit below the visible part of the scrolling screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Replaces rather than appends the text, so the same form can be resubmitted with new values.
     */
    private fun submit(button: String, email: String, password: String) {
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Lozinka").performTextReplacement(password)
        click(button)
    }

    @Test
    fun registerBackUpSignOutAndRestore() {
        rule.awaitUpdateCheck()
        click("Openall direktorij")
        click("☁ Prijavi se za cloud backup imenika")

        // A five-character password is rejected; the next submit with six characters succeeds.
        submit("Registracija", "a@b.hr", "12345")
        rule.waitForText("Lozinka je preslaba (minimalno 6 znakova).")
        submit("Registracija", "a@b.hr", "secret1")
        rule.waitForText("☁ a@b.hr")
        rule.onNodeWithText("Odjava").assertExists()

        rule.onNodeWithText("Dodaj poznati kod").performTextInput("cd34")
        click("Dodaj")
        // Reads the uid from FirebaseAuth after registration, since the backup path is keyed by
        // it.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val backup = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.europe-west1.firebasedatabase.app")
        // Waits on the database rather than the UI, because the backup write follows the local
        // add.
        rule.await { backup.read("admin_directory/$uid/codes/CD34").getValue(Boolean::class.java) == true }

        click("Odjava")
        // Clearing the prefs after sign-out leaves the cloud copy as the only source of CD34.
        rule.activity.getSharedPreferences("tvx_manager_directory", 0).edit().clear().commit()
        click("☁ Prijavi se za cloud backup imenika")
        submit("Prijava", "a@b.hr", "secret2")
        rule.waitForText("Email ili lozinka nisu ispravni.")
        // Only the email is changed for the reset request, so the unknown-account message comes
        // from the reset path.
        rule.onNodeWithText("Email").performTextReplacement("c@d.hr")
        click("Zaboravljena lozinka?")
        rule.waitForText("Ne postoji račun s tim emailom.")
        submit("Prijava", "a@b.hr", "secret1")
        // CD34 reappearing after sign-in with an empty local index shows the restore ran; a single
        // Odjava node shows that one signed-in header is shown.
        rule.waitForText("CD34")
        rule.onAllNodesWithText("Odjava").assertCountEquals(1)
    }
}
