/*
 * Tests the update offered at launch, with the manifest and APK served by a local server. The
 * setup waits for the offer dialog and checks its version text and trimmed notes. After Preuzmi is
 * pressed, one test expects the installer to start straight away. The other expects the
 * unknown-sources setting first, and the installer once install permission is granted and the
 * activity resumes. Either way the APK is saved under cacheDir/updates/tvx-manager-12.apk.
 */
package com.example.screenx.manager

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.example.screenx.manager.LocalHttpServer.Companion.MANIFEST
import com.example.screenx.manager.LocalHttpServer.Companion.manifest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update offered at launch, with the manifest and the APK served from this machine. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Order 0 starts the server and sets the manifest property before the activity launches and
     * runs its check.
     */
    @get:Rule(order = 0) val server = LocalHttpServer { base ->
        mapOf(MANIFEST to (200 to manifest(12, "$base/tvx-manager.apk")), "/tvx-manager.apk" to (200 to "APK bytes"))
    }
    @get:Rule(order = 1) val host = AppHostRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the shadow always wraps the current activity's application.
     */
    private val app get() = shadowOf(rule.activity.application)

    @Before
    fun showsTheOffer() {
        // FileProvider caches its paths per authority, and each test has a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
        // The dialog shows "1.8" and the trimmed notes taken from the served manifest.
        rule.waitForText("Dostupno ažuriranje")
        rule.onNodeWithText("Nova verzija 1.8 je dostupna.").assertExists()
        rule.onNodeWithText("Popravci").assertExists()
    }

    private fun awaitStarted(action: String): Intent {
        // Peeks until the expected intent appears, then takes it, so intents started earlier are
        // consumed only when they match.
        rule.await { app.peekNextStartedActivity()?.action == action }
        return app.nextStartedActivity
    }

    private fun assertInstallerGetsTheDownload() {
        val install = awaitStarted(Intent.ACTION_VIEW)
        // The installer gets a content URI, not a file path, along with the APK MIME type.
        assertEquals("content", install.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("APK bytes", File(rule.activity.cacheDir, "updates/tvx-manager-12.apk").readText())
    }

    @Test
    fun downloadInstallsWhenTheAppMayInstall() {
        // With install permission already granted, Preuzmi leads straight to the installer.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Preuzmi").performClick()
        assertInstallerGetsTheDownload()
    }

    @Test
    fun downloadFirstOpensTheSettingThenInstallsOnReturn() {
        rule.onNodeWithText("Preuzmi").performClick()
        // Without permission, the settings screen opens first for this package.
        val settings = awaitStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        assertEquals("package:com.example.screenx.manager", settings.dataString)

        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        // Going to STARTED then RESUMED simulates returning from settings, which triggers the
        // install.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertInstallerGetsTheDownload()
    }
}
