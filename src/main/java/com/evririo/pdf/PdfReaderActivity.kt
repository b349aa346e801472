/*
 * Shows a PDF named by the launching intent's data URI path, opening it on a background thread and
 * handing it to a page layout view and a thumbnail strip once the open succeeds. Intent extras
 * supply the title, a JSON table of contents, the view mode and the start page. The contents
 * become a sliding list of rows tagged with 1-based page numbers, which are highlighted to follow
 * the current page. Page changes reported by the layout view update the thumbnails, the seek bar
 * and the contents selection, and seek bar drags reach the layout through a debounced handler. A
 * popup menu offers share, save (the copy is made when the create-document result returns) and
 * print, and top and bottom bars auto-hide and toggle on blank taps.
 */
package com.evririo.pdf

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat

import com.evririo.kutils.PermissionHelper
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.resolveThemeColor
import com.evririo.kutils.extention.resolveThemeColorStateList
import com.evririo.kutils.extention.resolveThemeDimen
import com.evririo.kutils.extention.updatePadding
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.pdf.print.PdfDocumentAdapter
import com.radaee.pdf.Document
import com.radaee.pdf.Global
import com.radaee.pdf.Page
import com.radaee.reader.PDFLayoutView
import com.radaee.view.PDFLayout
import com.radaee.view.PDFViewThumb
import com.radaee.view.VPage
import com.radaee.viewlib.R

import java.io.File
import java.lang.ref.WeakReference

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_pdf_reader.*

import org.json.JSONException

/**
 * Acts as the listener for the page layout view, the thumbnail strip and the seek bar, so every
 * callback below runs against the same set of views.
 */
open class PdfReaderActivity : AppCompatActivity(), PDFLayoutView.PDFLayoutListener, PDFViewThumb.PDFThumbListener,
    SeekBar.OnSeekBarChangeListener {
    /**
     * Assigned on the UI thread once the background open finishes, before the result code is
     * checked, so it can hold a document whose open failed; it is closed in onDestroy.
     */
    private var document: Document? = null
    private val permissionHelper by lazy { PermissionHelper(this) }
    /**
     * Lazy, so the handler is first built from onProgressChanged on the UI thread and takes that
     * thread's looper.
     */
    private val seekBarHandler: SeekBarHandler by lazy { SeekBarHandler(this) }
    /**
     * Stays empty unless loadTableOfContents parses at least one entry; updateTocSelection reads
     * it on every page change while the list is open.
     */
    private var tableOfContents = listOf<TocItem>()
    /**
     * Assigned only when the intent has data, which onCreate already requires, so it is set before
     * the share button can be clicked.
     */
    private lateinit var sharePopup: PopupMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Precondition: everything below, including share, save and the copy in onActivityResult,
        // reads this URI's path.
        if (intent.data == null)
            throw IllegalArgumentException("Missing data uri. Should point to valid pdf file")

        // set thumbview height, considering density
        val thumbHeight = resources.getDimensionPixelSize(R.dimen.pdf_thumb_height)
        val density = resources.displayMetrics.density
        // Converts the pixel dimension to dp and truncates it, e.g. 100 px at density 1.5 gives
        // 66.
        Global.thumbViewHeight = (thumbHeight / density).toInt()
        Global.selColor = resolveThemeColor(this, R.attr.colorAccent)

        setContentView(R.layout.activity_pdf_reader)

        // Only the path component of the URI is used as a file path; a missing path becomes an
        // empty string, and any failure code is reported by processOpenResult.
        openPdf(File(intent.data?.path ?: ""))

        // Both calls touch synthetic views, so they must come after setContentView.
        loadTableOfContents(intent)
        setupShareMenu()

        // setup data and listeners
        pdf_thumb_seekbar.setBackgroundColor(Global.thumbViewBgColor)
        pdf_thumb_seekbar.setOnSeekBarChangeListener(this)

        pdf_back_btn.setOnClickListener { finish() }
        pdf_share_button.setOnClickListener { sharePopup.show() }
        pdf_title.text = intent.getStringExtra("evririo.extra.title")

        // After we load content, we should hide its tool bars
        pdf_top_bar.autoHideTimeout = 4000L
        pdf_bottom_bar.autoHideTimeout = 4000L
        // Posted so the bars are shown without animation only after the first layout has given
        // them a size.
        pdf_top_bar.post {
            pdf_top_bar.setOpen(true, false)
            pdf_bottom_bar.setOpen(true, false)
        }
    }

    protected open fun loadTableOfContents(intent: Intent) {
        // Hidden first, so a missing extra, bad JSON or an empty list all leave the button hidden.
        pdf_toc_button.visibility = View.GONE
        val jsonStr = intent.getStringExtra("evririo.extra.toc") ?: ""
        if (jsonStr.isEmpty())
            return

        val jsonArray = try {
            KJsonArray(jsonStr)
        } catch (e: JSONException) {
            Log.e(javaClass.simpleName, "Failed to parse Table of contents list", e)
            return
        }
        // Each JSON object maps to one item, with level, title and page read through the opt
        // helpers.
        tableOfContents = jsonArray.objects()
            .map {
                TocItem(
                    indents = it.optInt("level"),
                    name = it.optString("title"),
                    pageNo = it.optInt("page")
                )
            }

        if (!tableOfContents.isEmpty()) {
            pdf_toc_button.visibility = View.VISIBLE
            // Row building is posted so it runs after the activity's views are set up.
            pdf_toc_layout.post { fillTocViews(tableOfContents) }
            pdf_toc_button.setOnClickListener { onTocButtonClick(it) }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The action bar size is read from the theme again, since it can differ after a
        // configuration change; the result is clamped at zero.
        val height = resolveThemeDimen(this, R.attr.actionBarSize).roundToInt()
            .coerceAtLeast(0) // make sure its not negative
        pdf_top_bar.layoutParams.height = height

        val thumbHeight = resources.getDimensionPixelSize(R.dimen.pdf_thumb_height)
        val density = resources.displayMetrics.density
        // Recomputed the same way as in onCreate, because density or dimension resources may
        // change with the configuration.
        Global.thumbViewHeight = (thumbHeight / density).toInt()

        pdf_bottom_bar.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removes itself so the thumbnail scroll and bar update run once, after the first
                // layout with the new configuration.
                pdf_bottom_bar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                pdf_thumbview.thumbGotoPage(pdf_layout.PDFGetCurrPage())
                updateDecorBars(false)
            }
        })
    }

    /**
     * The views release the document before the document itself is closed.
     */
    override fun onDestroy() {
        super.onDestroy()
        pdf_layout?.PDFClose()
        pdf_thumbview?.thumbClose()
        document?.Close()
    }

    protected open fun openPdf(file: File) {
        // Initialises the library's globals before any Document is created.
        Global.Init(this)

        val document = Document()
        pdf_progress.visibility = View.VISIBLE
        // The open and the page-size pass run off the UI thread; all view work is sent back
        // through runOnUiThread.
        AsyncTask.execute {
            val password = "" // pdf encryption passwords are not handled
            // A return of 0 means success; negative codes are mapped to messages in
            // processOpenResult.
            val ret: Int = document.Open(file.absolutePath, password)
            if (ret == 0) {
                // pre calculate pages size info
                document.GetPagesMaxSize()
            }
            runOnUiThread {
                // Back during the open destroyed the activity: the document is closed here, after
                // the open, and no view is opened on it.
                if (isDestroyed) {
                    document.Close()
                    return@runOnUiThread
                }
                this.document = document
                pdf_progress.visibility = View.GONE
                // On failure the message toast is shown and the activity finishes; only a
                // successful open reaches onDocumentOpened.
                if (!processOpenResult(this, ret))
                    finish()
                else
                    onDocumentOpened(document)
            }
        }
    }

    /**
     * [document] is guaranteed to be valid
     */
    protected open fun onDocumentOpened(document: Document) {

        // Thumbnails follow the window's layout direction, so a right-to-left layout lays pages
        // out in reverse.
        val rtl = ViewCompat.getLayoutDirection(window.decorView) == ViewCompat.LAYOUT_DIRECTION_RTL
        pdf_thumbview.thumbOpen(document, this, rtl)
        // The seek bar's progress is used directly as a page index, e.g. 10 pages give a range of
        // 0 to 9; an empty document still gives 0.
        pdf_thumb_seekbar.max = (document.GetPageCount() - 1).coerceAtLeast(0)
        // The view mode extra defaults to 3 and must be set in the globals before PDFOpen reads
        // it.
        Global.def_view = intent.getIntExtra("evririo.extra.mode", 3)
        pdf_layout.PDFOpen(document, this)
        // The start page is passed to PDFGotoPage unchanged, the same 0-based index OnPageClicked
        // uses; 0 skips the call.
        val startPage = intent.getIntExtra("evririo.extra.start_page", 0)
        if (startPage != 0)
            pdf_layout.PDFGotoPage(startPage)
    }

    /*************************************************************************************
     * Table of contents related methods
     *************************************************************************************/

    protected open fun onTocButtonClick(view: View) {
        if (isTocViewOpen())
            closeTocView()
        else {
            // The selection is updated before opening so the highlighted row is right as soon as
            // the list slides in.
            updateTocSelection(pdf_layout.PDFGetCurrPage())
            // make sure we layout the views
            pdf_toc_scrollview.post {
                openTocView()
            }
        }

    }

    /**
     * After closeTocView's animation the view is INVISIBLE, so this reads false; during that
     * animation it still reads true.
     */
    protected open fun isTocViewOpen() = pdf_toc_scrollview.visibility == View.VISIBLE

    protected open fun openTocView() {
        pdf_toc_scrollview.visibility = View.VISIBLE
        // Starts one full height above its place and slides down to 0 over 300 ms.
        pdf_toc_scrollview.translationY = -pdf_toc_scrollview.height.toFloat()
        pdf_toc_scrollview.animate().withLayer()
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator(1.2f))
            .translationY(0f)
        // Top padding equal to the top bar's height keeps the first row from sitting under the
        // bar, which stays shown.
        pdf_toc_layout.setPadding(0, pdf_top_bar.height, 0, 0)
        // The top bar's timeout is swapped out while the list is open and set back to 4000 ms by
        // closeTocView.
        pdf_top_bar.autoHideTimeout = -1L
        pdf_top_bar.setOpen(true, false)
        pdf_bottom_bar.setOpen(false, true)
    }

    protected open fun closeTocView() {
        pdf_toc_scrollview.animate().withLayer()
            .setDuration(300)
            .setInterpolator(AccelerateInterpolator(1.2f))
            .translationY(-pdf_toc_scrollview.height.toFloat())
            .withEndAction { pdf_toc_scrollview.visibility = View.INVISIBLE }
        pdf_top_bar.autoHideTimeout = 4000L
        pdf_top_bar.setOpen(true, false)
    }

    @SuppressLint("SetTextI18n")
    protected open fun fillTocViews(items: List<TocItem>) {

        // Cleared first, so calling this again replaces the rows instead of appending duplicates.
        pdf_toc_layout.removeAllViews()
        val vHeight = dp(42)
        val hPadding = dp(16)
        val tocItemClickListener = View.OnClickListener {
            val pageNo = it.tag as? Int ?: return@OnClickListener
            // Item pages are 1-based while the layout takes a 0-based index, e.g. page 5 goes to
            // index 4.
            pdf_layout.PDFGotoPage(pageNo - 1)
            closeTocView()
        }
        // create views
        for (item in items) {
            val layout = LinearLayout(this).also {
                it.orientation = LinearLayout.HORIZONTAL
                it.setPadding(hPadding, 0, hPadding, 0)
                it.gravity = Gravity.CENTER_VERTICAL
                // The page number in the tag is read both by the click listener and by
                // updateTocSelection.
                it.tag = item.pageNo
                it.setOnClickListener(tocItemClickListener)
            }
            val name = TextView(this).also {
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
                it.text = item.name
                it.ellipsize = TextUtils.TruncateAt.END
                val pre = dp(8)
                // Each level past the first adds 16 dp to the 8 dp base, e.g. level 3 starts at 8
                // + 2 * 16 = 40 dp.
                it.updatePadding(start = pre + (item.indents - 1) * dp(16))
            }
            val pageNo = TextView(this).also {
                it.text = item.pageNo.toString()
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
            }
            // Zero width with weight 1 gives the title all space left by the page number, so long
            // titles end in an ellipsis.
            layout.addView(name, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F))
            layout.addView(
                pageNo,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            // Every row is a fixed 42 dp high and spans the full width.
            pdf_toc_layout.addView(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, vHeight))
        }
    }

    protected open fun updateTocSelection(pageIndex: Int) {
        // find the toc index we should highlight at
        val pageNo = tableOfContents.map { it.pageNo }.sorted().findLast { it <= pageIndex + 1 } ?: 0

        val selectionColor = resolveThemeColorStateList(this, androidx.appcompat.R.attr.colorControlActivated)
        val defaultColor = resolveThemeColorStateList(this, android.R.attr.textColorPrimary)
        // iterate through toc list and color the matching view as selected, the others as default
        for (i in 0 until pdf_toc_layout.childCount) {
            val layout = pdf_toc_layout.getChildAt(i)
            // Each child was created by fillTocViews with an Int tag, so the cast holds for these
            // rows.
            val tag = layout.tag as Int
            val color = if (tag == pageNo) selectionColor else defaultColor

            for (j in 0 until (layout as ViewGroup).childCount) {
                val v = layout.getChildAt(j)
                if (v is TextView)
                    v.setTextColor(color)
            }
        }
    }

    protected open fun setupShareMenu() {
        pdf_share_button.run {
            val fileUri = intent.data
            if (fileUri != null) {
                val popupMenu = PopupMenu(this@PdfReaderActivity, this)
                popupMenu.menu.add(R.string.action_share).setOnMenuItemClickListener {
                    doShare(fileUri)
                    true
                }
                popupMenu.menu.add(R.string.action_save).setOnMenuItemClickListener {
                    doSave(fileUri)
                    true
                }
                popupMenu.menu.add(R.string.action_print).run {
                    // The print item is hidden below KitKat, so doPrint's own version check is a
                    // second guard.
                    isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    setOnMenuItemClickListener {
                        doPrint(fileUri)
                        true
                    }
                }
                // Lets a drag that starts on the button open the menu and select an item in one
                // gesture.
                setOnTouchListener(popupMenu.dragToOpenListener)
                this@PdfReaderActivity.sharePopup = popupMenu
            }
        }
    }

    protected open fun doShare(dataUri: Uri) {
        // File URIs are wrapped by FileProvider with the package name as authority; other schemes
        // are shared as they are.
        val uri =
            if (dataUri.scheme == "file") FileProvider.getUriForFile(
                this,
                packageName,
                File(dataUri.path ?: "")
            )
            else dataUri
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "application/pdf"
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Grants the receiving app read access to the shared URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)))
    }

    protected open fun doSave(dataUri: Uri) {
        // At or below KitKat the save action only shows a toast.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Toast.makeText(this, "Unsupported", Toast.LENGTH_SHORT).show()
            return
        }
        val saveIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        saveIntent.type = "application/pdf"
        saveIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE)
        saveIntent.putExtra(Intent.EXTRA_TITLE, dataUri.lastPathSegment)
        // Request code 105 is what onActivityResult matches to perform the copy.
        startActivityForResult(saveIntent, 105)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected open fun doPrint(dataUri: Uri) {
        // Add print job
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            // Set job name, which will be displayed in the print queue
            val jobName = dataUri.lastPathSegment ?: ""
            // Start a print job, passing in a PdfDocumentAdapter implementation
            // to handle the generation of a print document
            printManager.print(
                jobName, PdfDocumentAdapter(
                    applicationContext,
                    dataUri
                ), PrintAttributes.Builder().build()
            )
        } else
            Toast.makeText(this, R.string.pdf_print_not_available, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        // Back closes the contents list first and only leaves the activity when it is already
        // closed.
        if (isTocViewOpen())
            closeTocView()
        else
            super.onBackPressed()
    }

    /*********************************************************************
     *  Action and decision bars that give a tool-box like interface for activity
     ***********************************************************************/

    protected open fun toggleDecorBars() {
        // If either bar is open both close; only when both are closed do both open.
        val anyOpen = pdf_top_bar.isOpen || pdf_bottom_bar.isOpen
        pdf_top_bar.setOpen(!anyOpen)
        pdf_bottom_bar.setOpen(!anyOpen)
    }

    /**
     * @param animate sometimes we want to directly change to specified state, sometimes animate is
     * what we want. They are specified here
     */
    protected open fun updateDecorBars(animate: Boolean) {
        // Reapplies each bar's current state so bars reposition after a layout change, animated
        // only when asked.
        pdf_top_bar.setOpen(pdf_top_bar.isOpen, animate)
        pdf_bottom_bar.setOpen(pdf_bottom_bar.isOpen, animate)
    }

    /*******************************************************************************************
     * Permission results are forwarded to the permission helper
     ********************************************************************************************/
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper receives results after the framework, so requests it made can be completed.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful save request is handled: the opened PDF is copied into the chosen
        // document. The display name only feeds the toast and falls back to an empty string.
        if (requestCode == 105 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                // The source is the same intent path that openPdf read, streamed into the chosen
                // document.
                contentResolver.openOutputStream(uri)?.use { out -> File(intent.data?.path ?: "").inputStream().use { it.copyTo(out) } }
                var name: String? = null
                contentResolver.query(uri, null, null, null, null, null)?.use {
                    it.moveToFirst()
                    name = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
                Toast.makeText(this, getString(R.string.pdf_saved_to_file, name ?: ""), Toast.LENGTH_LONG).show()
            }
        }
    }

    /************************************************************************************
     * Implement interfaces for view listeners
     *************************************************************************************/

    override fun OnPDFPageChanged(index: Int) {
        // Keeps the thumbnails and seek bar in step with the layout; setting progress here passes
        // fromUser false, so it does not trigger another page jump.
        pdf_thumbview.thumbGotoPage(index)
        pdf_thumb_seekbar.progress = index
        // only update selection when shown
        if (isTocViewOpen())
            // Updating only while the list is open avoids recolouring hidden rows; opening the
            // list refreshes the selection anyway.
            updateTocSelection(index)
    }

    override fun OnPDFPageModified(index: Int) {}

    override fun OnPDFAnnotTapped(pvPage: VPage?, annot: Page.Annotation?) {
        // Tapping an annotation hands it back to the layout view to act on.
        pdf_layout.PDFPerformAnnot()
    }

    override fun OnPDFBlankTapped() {
        // A blank tap closes an open contents list before it ever toggles the bars.
        if (isTocViewOpen())
            closeTocView()
        else
            toggleDecorBars()
    }

    override fun OnPDFOpenURI(uri: String?) {
        // A null URI is ignored, and so is a link with no activity to open it.
        if (uri != null)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            } catch (e: ActivityNotFoundException) {
            }
    }

    override fun OnPDFOpen3D(value: String?) {}

    override fun OnPDFOpenJS(script: String?) {}

    override fun OnPDFOpenSound(sound: IntArray?, bitSample: String?) {}

    override fun OnPDFOpenMovie(name: String?) {}

    override fun OnPDFOpenAttachment(label: String?) {}

    override fun OnPDFSelectEnd(str: String?) {}

    override fun OnPDFZoomStart() {}

    override fun OnPDFZoomEnd() {}

    override fun OnPDFLongPressed(pvLayout: PDFLayout?, x: Float, y: Float) {}

    override fun OnPDFDoubleTapped(pvLayout: PDFLayout, x: Float, y: Float): Boolean {
        return false
    }

    override fun OnPageClicked(pageNo: Int) {
        // Thumbnail clicks pass the index straight to the layout.
        pdf_layout.PDFGotoPage(pageNo)
    }

    /*************************************************************************
     * PDF thumbnail related
     **************************************************************************/

    override fun onPDFPageRendered(pageNo: Int) {}

    override fun onPDFCacheRendered(pageNo: Int) {}

    override fun onPDFSearchFinished(found: Boolean) {}

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags are debounced; programmatic progress changes from OnPDFPageChanged are
        // skipped.
        if (fromUser) {
            // message 1: go to the page given in arg1
            val msg = seekBarHandler.obtainMessage(1, progress, 0)
            // Drops any pending jump and schedules a new one 200 ms later, so a drag through 3, 4
            // and 5 within that window only goes to 5.
            seekBarHandler.removeMessages(1)
            seekBarHandler.sendMessageDelayed(msg, 200)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    /**
     * The weak reference keeps a pending delayed message from holding on to a destroyed activity,
     * whose jump is then dropped.
     */
    class SeekBarHandler(activity: PdfReaderActivity) : Handler() {
        private val activityRef = WeakReference<PdfReaderActivity>(activity)

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    val pno = msg.arg1
                    activityRef.get()?.pdf_layout?.PDFGotoPage(pno)
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * pageNo is 1-based, as the minus one in fillTocViews' click listener shows; indents is the
     * contents level.
     */
    data class TocItem(val indents: Int, val name: String, val pageNo: Int)

    companion object {
        /**
         * Returns true only for 0; any other code shows a toast and returns false, e.g. -3 shows
         * the invalid format message and any unlisted code the unknown failure message.
         */
        fun processOpenResult(context: Context, ret: Int): Boolean {
            if (ret == 0)
                return true
            val message = context.getString(
                when (ret) {
                    -1 -> R.string.failed_invalid_password
                    -2 -> R.string.failed_encryption
                    -3 -> R.string.failed_invalid_format
                    -10 -> R.string.failed_invalid_path
                    else -> R.string.failed_unknown
                }
            )
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            return false
        }
    }
}
