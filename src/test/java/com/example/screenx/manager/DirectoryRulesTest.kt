/*
 * Tests the directory rules without the UI. It covers the order in which DeviceDirectoryRepository
 * lists devices, the checks on both codes before a licence transfer, and the normalisation
 * DirectoryIndexStore applies to stored codes. Each test writes its own pairings first and reads
 * them back through the same database helper.
 */
package com.example.screenx.manager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.screenx.manager.firebase.DeviceDirectoryRepository
import com.example.screenx.manager.firebase.DeviceEntry
import com.example.screenx.manager.prefs.DirectoryIndexStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectoryRulesTest {
    @get:Rule val host = AppHostRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun listIsLicensedFirstThenNewestThenByCode() = runBlocking {
        // One updateChildren call writes all four pairings, so they are present before listDevices
        // reads them.
        pairingsDb(context).getReference("pairings").updateChildren(
            mapOf(
                "OLD1" to mapOf("updated_at" to 1L),
                "NEW1" to mapOf("updated_at" to 5L, "m3u_url" to "http://tv.example/n.m3u"),
                "LIC2" to mapOf("licensed" to true),
                "LIC1" to mapOf("licensed" to true),
            )
        )
        // Worked order: the licensed codes LIC1 and LIC2 come first, sorted by code. The
        // unlicensed ones follow newest first, so NEW1 (updated_at 5) precedes OLD1 (updated_at
        // 1). GONE has no database entry and comes last. "old1" is listed as OLD1.
        val listed = DeviceDirectoryRepository.listDevices(context, listOf("old1", "GONE", "LIC2", "NEW1", "LIC1"))
        assertEquals(listOf("LIC1", "LIC2", "NEW1", "OLD1", "GONE"), listed.map { it.code })
        // Compares the whole DeviceEntry, so every field left out here must hold its default value
        // for NEW1.
        assertEquals(DeviceEntry("NEW1", m3uUrl = "http://tv.example/n.m3u", updatedAt = 5L), listed[2])
    }

    @Test
    fun transferNeedsTwoDifferentCodesAndMovesTheLicence() = runBlocking {
        // Reads the stored flag directly, so the assertions see the database, not the repository's
        // view.
        val licensed = { code: String -> pairingsDb(context).read("pairings/$code/licensed").getValue(Boolean::class.java) }
        DeviceDirectoryRepository.setLicensed(context, "AB12", true)
        // A blank second code fails before any write.
        assertEquals(
            "Oba koda su obavezna.",
            DeviceDirectoryRepository.transferLicense(context, "AB12", " ").exceptionOrNull()?.message
        )
        // " ab12" and "AB12 " normalise to the same code, so they are refused as identical.
        assertEquals(
            "Kodovi moraju biti različiti.",
            DeviceDirectoryRepository.transferLicense(context, " ab12", "AB12 ").exceptionOrNull()?.message
        )
        // Neither rejected transfer has touched AB12's licence.
        assertEquals(true, licensed("AB12"))

        // Mixed case and padding are accepted on a valid transfer, and the licence moves from AB12
        // to CD34.
        DeviceDirectoryRepository.transferLicense(context, "ab12", " cd34 ").getOrThrow()
        assertEquals(false to true, licensed("AB12") to licensed("CD34"))
    }

    @Test
    fun indexKeepsCodesTrimmedAndUpperCase() {
        // The padded lowercase code and the bare uppercase one collapse into a single AB12; the
        // blank code is ignored; removal trims and uppercases " cd34" before matching.
        DirectoryIndexStore.addCode(context, " ab12 ")
        DirectoryIndexStore.addCode(context, "AB12")
        DirectoryIndexStore.addCode(context, "   ")
        DirectoryIndexStore.addCode(context, "cd34")
        DirectoryIndexStore.removeCode(context, " cd34")
        assertEquals(setOf("AB12"), DirectoryIndexStore.getCodes(context))
    }
}
