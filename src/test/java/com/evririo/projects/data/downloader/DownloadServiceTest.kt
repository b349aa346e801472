/*
 * Runs the division content update end to end against the local Backend's files. Each update()
 * starts the download as the app does and reads the sticky completion broadcast. The single test
 * changes server files between runs to check what happens to each kind of file. Changed files are
 * fetched again, unchanged ones are left untouched, and removed ones are deleted. A run with
 * nothing new reports no update, and a 404 keeps the local file list. The finally block restores
 * the server files.
 */
package com.evririo.projects.data.downloader

import android.content.Intent
import backend.Backend
import com.evririo.projects.AppHost
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    /**
     * Server-side copy of division 12's content; the tests edit it directly.
     */
    private val store = File("target/backend/store/content/12")

    private fun local(path: String) = AppData.getFile("12/$path")

    /** Starts the division's update as the app does and answers (success, has_updated, error). */
    private fun update(): Triple<Boolean, Boolean, String?> {
        // Starts the update, settles, then reads the sticky completion intent. The success,
        // has_updated and error extras default to false, false and null when absent.
        Divisions.startContentDownload(AppHost.app, 12, "en")
        AppHost.settle()
        val done: Intent = DownloadService.getStickyIntent()!!
        assertEquals("mobile.nl.appstudio.bamsafety.action.UPDATE_COMPLETE", done.action)
        return Triple(done.getBooleanExtra("success", false), done.getBooleanExtra("has_updated", false), done.getStringExtra("error"))
    }

    @Test
    fun listComparisonFetchesChangedKeepsUnchangedDeletesRemovedAndRecoversFromAFailure() {
        Backend.start()
        AppHost.useWifi()
        val changed = File(store, "img/gallery1.png")
        val removed = File(store, "img/tb_folder.png")
        val failing = File(store, "img/missing?.png")
        val changedBytes = changed.readBytes()
        val removedBytes = removed.readBytes()
        try {
            assertEquals(Triple(true, true, null), update())
            assertArrayEquals(changedBytes, local("img/gallery1.png").readBytes())
            assertTrue(local("img/tb_folder.png").exists())
            // Marks an unchanged local file with mtime 1000000 ms. If an update rewrites it, the
            // mtime changes.
            val unchanged = local("files/site_plan.pdf").apply { setLastModified(1_000_000L) }

            // Appending 3 bytes changes the server file, so the next update must fetch it again.
            changed.appendBytes(byteArrayOf(1, 2, 3))
            removed.delete()
            assertEquals(Triple(true, true, null), update())
            assertArrayEquals(changed.readBytes(), local("img/gallery1.png").readBytes())
            assertFalse(local("img/tb_folder.png").exists())
            assertEquals(1_000_000L, unchanged.lastModified())

            // A third run with no server changes succeeds, but reports that nothing was updated.
            assertEquals(Triple(true, false, null), update())

            // This file is expected to fail with 404 when fetched. The run must report failure and
            // leave filelist.txt as it was, so a later run can retry.
            failing.writeBytes(changedBytes)
            val list = local("filelist.txt").readText()
            val (success, _, error) = update()
            assertFalse(success)
            assertTrue(error, error!!.contains("404"))
            assertEquals(list, local("filelist.txt").readText())

            // Once the failing file is gone and gallery1.png is back to its old bytes, the update
            // succeeds and the local copy matches again.
            failing.delete()
            changed.writeBytes(changedBytes)
            assertEquals(Triple(true, true, null), update())
            assertArrayEquals(changedBytes, local("img/gallery1.png").readBytes())
        } finally {
            changed.writeBytes(changedBytes)
            removed.writeBytes(removedBytes)
            failing.delete()
        }
    }
}
