/*
 * Tests the PDF reader as it is reached from a division's content and from the toolbox page. It
 * covers the reader's title, page count, bars, Save through the document picker, the refusal of a
 * non-PDF file, and a reader destroyed while its document still opens. The toolbox test also
 * switches a document's language, hands a cancelled result back to the project activity, and
 * launches a reader with a table of contents. saveWritesTheShownPdf plays the system picker by
 * registering an output stream for a content URI and delivering the result to the reader.
 */
package com.evririo.projects

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.evririo.kutils.json.KJsonArray
import com.evririo.pdf.PdfBar
import com.evririo.pdf.PdfReaderActivity
import com.evririo.projects.JobTestSupport.find
import com.evririo.projects.JobTestSupport.tap
import com.evririo.projects.JobTestSupport.tapText
import com.evririo.projects.page.NavigationHelper
import com.evririo.projects.page.pdfreader.ToolboxPdfActivity
import com.radaee.viewlib.R as PdfR
import mobile.nl.appstudio.bamsafety.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PdfJobsTest {
    private fun pickFromPopup(text: String) {
        // Finds the list in the latest popup and clicks the item whose text matches. first throws
        // when no item matches.
        val list = find(shadowOf(AppHost.app).latestPopupWindow.contentView) { it is ListView } as ListView
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it).toString() == text }, 0)
    }

    /** Share, Save, then the document picker answers with a new document: it holds the shown PDF. */
    private fun saveWritesTheShownPdf(reader: Activity) {
        tap(R.id.pdf_share_button)
        pickFromPopup("Save")
        val request = shadowOf(reader).nextStartedActivityForResult
        // The picker request goes out as ACTION_CREATE_DOCUMENT with request code 105.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to 105, request.intent.action to request.requestCode)
        // Clearing the intent keeps a later AppHost.settle from launching the picker request as an
        // app activity.
        shadowOf(AppHost.app).clearNextStartedActivities()
        val saved = File.createTempFile("saved", ".pdf")
        val document = Uri.parse("content://documents/saved.pdf")
        // Bytes that the reader writes to this URI end up in the temp file.
        shadowOf(reader.contentResolver).registerOutputStream(document, FileOutputStream(saved))
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        // The saved file must match the reader's source file byte for byte.
        assertArrayEquals(File(reader.intent.data!!.path!!).readBytes(), saved.readBytes())
    }

    @Test
    fun pdfItemOpensInTheReaderWithTitlePagesAndBarsSavesAndANonPdfIsRefused() {
        val project = JobTestSupport.openDivision()
        // Content item 1002 is the safety rules PDF.
        project.openContentItem(1002)
        AppHost.settle()
        val reader = AppHost.top as PdfReaderActivity
        assertEquals("safety_rules", reader.findViewById<TextView>(PdfR.id.pdf_title).text.toString())
        // The seekbar counts pages from 0, so two pages give a maximum of 1.
        assertEquals(1, reader.findViewById<SeekBar>(PdfR.id.pdf_thumb_seekbar).max) // two pages
        val bar = reader.findViewById<PdfBar>(PdfR.id.pdf_top_bar)
        // After five seconds of app time the top bar is closed, and a tap on the page layout opens
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(bar.isOpen)
        reader.findViewById<View>(PdfR.id.pdf_layout).performClick()
        assertTrue(bar.isOpen)
        // A bottom bar centred across still hides off the bottom edge.
        val bottomBar = reader.findViewById<PdfBar>(PdfR.id.pdf_bottom_bar)
        (bottomBar.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        bottomBar.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        bottomBar.setOpen(false, false)
        // A positive translationY means the bar moved down and out of sight.
        assertTrue(bottomBar.translationY > 0)
        saveWritesTheShownPdf(reader)

        // A PNG path is refused with the invalid-format toast, and the reader stays on top.
        NavigationHelper.openPdf(project, "12/img/news1.png")
        AppHost.settle()
        assertEquals(reader.getString(PdfR.string.failed_invalid_format), ShadowToast.getTextOfLatestToast())
        assertTrue(AppHost.top === reader)

        // Back while the document still opens: the destroyed reader opens no view on it.
        val early = Robolectric.buildActivity(PdfReaderActivity::class.java, Intent(reader.intent)).create()
        val thumbs = early.get().findViewById<SeekBar>(PdfR.id.pdf_thumb_seekbar)
        val max = thumbs.max
        early.destroy()
        AppHost.settle()
        assertEquals(max, thumbs.max)
    }

    @Test
    fun toolboxListsItsEntriesOpensAPdfSwitchesLanguageSavesAndReturns() {
        val project = JobTestSupport.openDivision()
        tap(R.id.menu_toolbox)
        assertTrue(AppHost.visibleTexts().containsAll(listOf("Toolbox talks", "Lifting operations")))
        tapText("Toolbox talks")
        tapText("Coming soon") // no data: nothing opens
        tapText("Working at height")
        // The toolbox opens the English file first.
        assertTrue(AppHost.top.intent.data!!.path!!.endsWith("height_en.pdf"))
        val json = AppHost.top.intent.getStringExtra(ToolboxPdfActivity.EXTRA_JSON)!!

        tap(R.id.button_language)
        // Choosing Nederlands reopens the same talk from its _nl file.
        pickFromPopup("Nederlands")
        AppHost.settle()
        assertTrue(AppHost.top.intent.data!!.path!!.endsWith("height_nl.pdf"))
        saveWritesTheShownPdf(AppHost.top)

        tap(R.id.pdf_back_btn)
        // The host hands the reader's result back to the toolbox page that started it.
        shadowOf(project).receiveResult(Intent(project, ToolboxPdfActivity::class.java), Activity.RESULT_CANCELED, null)
        AppHost.settle()
        assertTrue(AppHost.top === project)
        // Once it returns, the toolbox list shows Dutch titles.
        assertTrue(AppHost.visibleTexts().contains("Werken op hoogte"))

        // Launched with a table of contents, the reader offers it.
        val toc = KJsonArray("""[{"name":"Ladders","page":2}]""")
        // Reuses the JSON extra of the earlier launch and adds a one-entry table of contents
        // pointing at page 2.
        val withToc = AppHost.launch(ToolboxPdfActivity::class.java, ToolboxPdfActivity.getLaunchIntent(project, json, toc = toc))
        assertEquals(View.VISIBLE, withToc.findViewById<View>(R.id.pdf_toc_button).visibility)
        withToc.finish()
    }
}
