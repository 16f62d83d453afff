package com.example.screenx.manager

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): MainActivity under Robolectric with the stand-ins from stubs/, settled,
 * then a screenshot of what it shows. Run on its own with -Dtest=AppStart; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h960dp-xhdpi")
class AppStart {
    @get:Rule(order = 0) val host = AppHostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.awaitUpdateCheck()
        val file = File("target/screenshots/main.png").absoluteFile.apply { parentFile!!.mkdirs() }
        val bitmap = rule.activity.window.decorView.drawToBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("tvX Manager started; screenshot: ${file.path}")
    }
}
