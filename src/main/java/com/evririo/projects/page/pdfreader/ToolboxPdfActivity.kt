/*
 * Shows a PDF picked from a JSON list of per-language files, with a thumbnail strip, a page seek
 * bar, sliding top and bottom bars, an optional table of contents, a language menu and share, save
 * and print actions. onCreate resolves the file for EXTRA_LANGUAGE into the intent's data URI and
 * calls openPdf. openPdf opens the document on a background thread, then onDocumentOpened attaches
 * the thumbnail view and the layout view to it. OnPDFPageChanged keeps the thumbnails, seek bar
 * and toc highlight in step with the page shown. Seek bar drags reach the layout view through a
 * delayed SeekBarHandler message. State that must survive recreation (language, start page) is
 * written into the activity's own intent, and onDestroy closes both views before the document.
 */
package com.evririo.projects.page.pdfreader

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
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
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import com.evririo.kutils.LazyPreferenceDelegate
import com.evririo.kutils.PermissionHelper
import com.evririo.kutils.PreferenceDelegateHelper
import com.evririo.kutils.extention.resolveThemeColor
import com.evririo.kutils.extention.resolveThemeColorStateList
import com.evririo.kutils.extention.resolveThemeDimen
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.pdf.print.PdfDocumentAdapter
import mobile.nl.appstudio.bamsafety.R
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.radaee.pdf.Document
import com.radaee.pdf.Global
import com.radaee.pdf.Page
import com.radaee.reader.PDFLayoutView
import com.radaee.view.PDFLayout
import com.radaee.view.PDFViewThumb
import com.radaee.view.VPage
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import org.json.JSONException

/**
 * Listens to the layout view, the thumbnail strip and the seek bar itself, so one instance routes
 * page changes between all three; its protected open methods can be overridden to change toc
 * parsing, toc views, bars and actions.
 */
open class ToolboxPdfActivity : AppCompatActivity(),
        PDFLayoutView.PDFLayoutListener,
        PDFViewThumb.PDFThumbListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Assigned at the end of setupShareMenu; the share button listener set later in onCreate reads
     * it.
     */
    private lateinit var sharePopup: PopupMenu
    /**
     * Created on first use; only used to forward permission results.
     */
    private val permissionHelper: PermissionHelper by lazy { PermissionHelper(this) }
    /**
     * Created on the first user drag of the seek bar, which runs on the UI thread, so the
     * handler's no-argument constructor binds it to that thread's looper.
     */
    private val seekBarHandler: SeekBarHandler by lazy { SeekBarHandler(this) }

    /**
     * Backed by the "defaultLanguage" preference; languageSelected writes the chosen toolbox
     * language id into it.
     */
    var languageId: Int by LazyPreferenceDelegate(
            { PreferenceDelegateHelper.getPreferences(this, null) },
            "defaultLanguage",
            PreferenceDelegateHelper.getImplicitDefault(Int::class.javaObjectType)
    )

    /**
     * Reads a JSON array of objects with "page" and "name" and marks every item as a header. For
     * example [{"page":3,"name":"Intro"}] gives TocItem(true, "Intro", 3). Invalid JSON is logged
     * and gives an empty list, which keeps the toc button hidden in onCreate.
     */
    protected open fun parseTocItems(tocJson: String): List<TocItem> {

        val data: KJsonArray

        try {
            data = KJsonArray(tocJson)
        } catch (e: JSONException) {
            Log.e(ToolboxPdfActivity::class.java.simpleName, "Failed to parse Table of contents list", e)
            return listOf()
        }

        val tocList = ArrayList<TocItem>()

        for (obj in data.objects) {
            val pageNo = obj.optInt("page")
            val name = obj.optString("name")
            tocList.add(TocItem(true, name, pageNo))
        }

        return tocList
    }

    /**
     * pageNo is the one-based number shown to the user: fillTocViews jumps to pageNo - 1 and
     * updateTocSelection compares against the zero-based page + 1. When isHeader is false,
     * fillTocViews indents the name.
     */
    data class TocItem(val isHeader: Boolean, val name: String, val pageNo: Int)

    /**
     * Takes the zero-based page from the layout view and recolours every toc row: the row whose
     * tag equals the selected toc page gets the activated theme colour, and all others get the
     * primary text colour.
     */
    protected open fun updateTocSelection(pageNo: Int) {
        // Find the maximum toc pageNo that should be highlighted wrt current pageNo
        val tocPageNos = tableOfContents.map { it.pageNo }.sorted()
        /**
         * Example: toc pages 1, 5 and 9 with page index 6 shown (page 7) selects 5. Before the
         * first entry, 0 is used, which matches only a row tagged 0.
         */
        val selectedTocPageNo = tocPageNos.lastOrNull{ it <= pageNo + 1 } ?: 0

        val activeTextColor = resolveThemeColorStateList(this, R.attr.colorControlActivated)
        val regularTextColor = resolveThemeColorStateList(this, android.R.attr.textColorPrimary)

        val tocLayout = findViewById<LinearLayout>(R.id.pdf_toc_layout)
        for (i in 0 until tocLayout.childCount) {
            val child = tocLayout.getChildAt(i)
            // Relies on every child being a row built by fillTocViews, whose tag is the item's Int
            // page number.
            val pageNoInView = child.tag as Int
            val textColor = if (pageNoInView == selectedTocPageNo) activeTextColor else regularTextColor

            val childLayout = child as ViewGroup
            // Both the name and the page number TextViews in the row get the colour.
            for (t in 0 until childLayout.childCount) {
                val text = childLayout.getChildAt(t)
                if (text is TextView) {
                    text.setTextColor(textColor)
                }
            }
        }
    }

    /**
     * Sets the intent data to a file URI of the PDF for the selected language.
     */
    private fun setDataUri() {
        val pdfData = getPdfWithLanguageId()
        val file = AppData.getFile(pdfData.optString("file"))
        intent.data = Uri.fromFile(file) //file://...
    }

    /**
     * Returns the first "data" entry whose language_id equals EXTRA_LANGUAGE (0 when absent), else
     * the first entry. Example: entries with ids 2 and 5 and extra 5 give the second; extra 7
     * gives the first. A missing "data" array fails the !!, and an empty one fails get(0).
     */
    private fun getPdfWithLanguageId(): KJsonObject {

        //get language from intent, open pdf with that language.
        val lang = intent.getIntExtra(EXTRA_LANGUAGE, 0)
        val jsonObject = json
        val files  = jsonObject.getArray("data")!!
        files.forEach {
            val obj = it as KJsonObject
            if (obj.optInt("language_id") == lang) {
                return obj
            }
        }
        //language not found. return first file
        return jsonObject.getArray("data")!!.get(0) as KJsonObject
    }

    /**
     * Parsed again from EXTRA_JSON on every read, so each caller works on its own object.
     */
    private val json: KJsonObject
        get() = KJsonObject(intent.getStringExtra(EXTRA_JSON) ?: "")

    /**
     * Builds the flag button's popup from the "data" entries, with each item's id being the
     * entry's language_id. The popup is anchored to a zero-height view added to the top bar so
     * that it opens below the button.
     */
    private fun addLanguageMenu() {
        val view: View = createAnchorViewForMenu()
        val topbar: LinearLayout = findViewById(R.id.topbar_linearlayout)
        topbar.addView(view)

        val menu = PopupMenu(this, view, Gravity.CENTER_VERTICAL)
        val menuItems = menu.menu

        val dataArray = json.getArray("data")!!

        // Sorts by the "language" display string; every element must be a KJsonObject or the cast
        // in the lambda throws.
        @Suppress("UNCHECKED_CAST")
        val sortedList = dataArray.sortedBy {
            (it as KJsonObject).optString("language")
        } as List<KJsonObject>

        //puts the language matching the app language on top of the list
        val appLang = getToolboxLanguageIdForAppLanguage()
        sortedList.forEach {
            if (it.optInt("language_id") == appLang) {
                // All items use the same order value, so the menu keeps insertion order, and
                // entries matching the app language come before the rest.
                menuItems.add(0, it.optInt("language_id"), 0, it.optString("language"))
            }
        }
        //adds the rest of the languages below the initial menu item
        sortedList.forEach {
            if (it.optInt("language_id") != appLang) {
                menuItems.add(0, it.optInt("language_id"), 0, it.optString("language"))
            }
        }

        val buttonLang = findViewById<ImageButton>(R.id.button_language)
        buttonLang.setOnClickListener {
            menu.show()
        }

        // The item id is a language_id, so choosing an item reloads the activity in that language.
        menu.setOnMenuItemClickListener { menuItem: MenuItem ->
            languageSelected(menuItem.itemId)
            true
        }
    }

    /**
     * Returns a view that can be used as anchor for the language menu.
     * Returned view has the same position as the flag button, with same width, level with bottom of the button
     */
    private fun createAnchorViewForMenu(): View {

        val view = View(this)
        val button = findViewById<ImageButton>(R.id.button_language)

        // The button may not be laid out yet, so this width can be 0; the posted block copies it
        // again.
        val width = button.width
        // Zero height keeps the anchor from taking vertical space in the top bar.
        val height = 0
        val params = LinearLayout.LayoutParams(width, height)
        params.gravity = Gravity.RIGHT
        view.layoutParams = params
        view.setBackgroundColor(Color.TRANSPARENT)
        // The button has its size and place only once the bar is laid out, so they are copied then.
        view.post {
            view.layoutParams = params.apply { this.width = button.width }
            view.x = button.x
            // Places the anchor at the bottom of the button's content, above its bottom padding,
            // so the menu opens just under the visible flag.
            view.y = button.y + button.height - button.paddingBottom
        }

        return view

    }
    /**
     * Writes the new language both into the intent, which onCreate reads after recreate() to pick
     * the file, and into the languageId preference. It also stores the current page so the
     * reopened document starts there.
     */
    private fun languageSelected(itemID: Int) {

        intent.putExtra(EXTRA_LANGUAGE, itemID)
        languageId = itemID

        // Keep the current page so the recreated activity opens on it
        val currpage = findViewById<PDFLayoutView>(R.id.pdf_layout).PDFGetCurrPage()
        intent.putExtra(EXTRA_START_PAGE, currpage)

        // recreate() keeps this intent, so the extras written above reach the next onCreate and
        // onDocumentOpened.
        recreate()

    }

    /**
     * Maps Divisions.selectedLanguage to the id of the "toolbox_languages" entry with that "code".
     * It returns 0 when no entry matches or the matching entry has no id.
     */
    fun getToolboxLanguageIdForAppLanguage(): Int {
        val dataArray = Divisions.currentContent.json.optArray("toolbox_languages")
        dataArray.forEach {
            val language = it as KJsonObject
            if (language.optString("code").contentEquals(Divisions.selectedLanguage)) {
                return language.optInt("id", 0)
            }
        }
        return 0
    }

    override fun onPDFPageRendered(pageno: Int) {}

    override fun onPDFCacheRendered(pageno: Int) {}

    override fun onPDFSearchFinished(found: Boolean) {}

    /**
     * Setting progress here is not from the user, so onProgressChanged does not post a jump back.
     * The toc highlight is refreshed only while the toc is visible, and onTocButtonClick refreshes
     * it on opening.
     */
    override fun OnPDFPageChanged(pageno: Int) {
        findViewById<PDFViewThumb>(R.id.pdf_thumbview).thumbGotoPage(pageno)
        findViewById<SeekBar>(R.id.pdf_thumb_seekbar).progress = pageno
        if (isTocViewOpen()) {
            updateTocSelection(pageno)
        }
    }

    /**
     * The remaining layout callbacks are no-ops; the page change, blank tap and thumbnail click
     * callbacks are the ones that drive this screen.
     */
    override fun OnPDFZoomStart() {}
    override fun OnPDFZoomEnd() {}
    override fun OnPDFOpenURI(url: String?) {}
    override fun OnPDFOpenAttachment(name: String?) {}
    override fun OnPDFOpen3D(name: String?) {}
    override fun OnPDFOpenSound(data: IntArray?, format: String?) {}
    override fun OnPDFOpenJS(js: String?) {}
    /**
     * A tap on an empty area closes the toc first; only when it is closed does the tap show or
     * hide the bars.
     */
    override fun OnPDFBlankTapped() {
        if (isTocViewOpen()) {
            closeTocView()
        } else {
            toggleDecorBars()
        }
    }
    override fun OnPDFLongPressed(layout: PDFLayout?, x: Float, y: Float) {}
    override fun OnPDFDoubleTapped(layout: PDFLayout?, x: Float, y: Float) = false
    override fun OnPDFOpenMovie(name: String?) {}
    override fun OnPDFAnnotTapped(page: VPage?, annot: Page.Annotation?) {}
    override fun OnPDFSelectEnd(text: String?) {}

    /**
     * A tap on a thumbnail moves the main layout view to that page.
     */
    override fun OnPageClicked(pageno: Int) {
        findViewById<PDFLayoutView>(R.id.pdf_layout).PDFGotoPage(pageno)
    }
    override fun OnPDFPageModified(pageno: Int) {}

    /**
     * Reapplies the theme's actionBarSize to the top bar and recomputes the thumbnail height as
     * onCreate does. After the next layout it re-sends each bar's open state without animation, so
     * the bars match the new sizes; the listener removes itself so it runs once.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val topbar = findViewById<PdfBar>(R.id.pdf_top_bar)
        val actionHeight = resolveThemeDimen(this, R.attr.actionBarSize)
        // Clamped so a negative resolved dimension never becomes the height.
        topbar.layoutParams.height = actionHeight.roundToInt().coerceAtLeast(0)

        // recalculate the thumb view height
        val thumbsize = resources.getDimensionPixelSize(R.dimen.pdf_thumb_height)
        val density = resources.displayMetrics.density
        // Pixels to dp, truncated: 100 px at density 1.5 gives 66.67, stored as 66.
        Global.thumbViewHeight = (thumbsize / density).toInt()

        val bottomBar = findViewById<PdfBar>(R.id.pdf_bottom_bar)
        bottomBar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val bottomBar = findViewById<PdfBar>(R.id.pdf_bottom_bar)
                bottomBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                updateDecorBars(false)
            }
        })
    }

    /**
     * If either bar is open, both close; if both are closed, both open. Example: top open and
     * bottom closed gives both closed.
     */
    protected open fun toggleDecorBars() {
        val topBar = findViewById<PdfBar>(R.id.pdf_top_bar)
        val bottomBar = findViewById<PdfBar>(R.id.pdf_bottom_bar)

        val anyOpen = topBar.isOpen || bottomBar.isOpen
        topBar.setOpen(!anyOpen)
        bottomBar.setOpen(!anyOpen)
    }

    /**
     * Re-sends each bar's current open state, animated or not, without changing it.
     */
    protected open fun updateDecorBars(animate: Boolean) {
        val topBar = findViewById<PdfBar>(R.id.pdf_top_bar)
        val bottomBar = findViewById<PdfBar>(R.id.pdf_bottom_bar)

        topBar.setOpen(topBar.isOpen, animate)
        bottomBar.setOpen(bottomBar.isOpen, animate)
    }

    /**
     * Set on the UI thread when openPdf returns, even for a failed open, and closed in onDestroy.
     * It is still null while the background open runs.
     */
    private var document: Document? = null
    /**
     * Empty until onCreate parses EXTRA_TOC; updateTocSelection reads it.
     */
    private var tableOfContents: List<TocItem> = emptyList()

    /**
     * setDataUri must run first, because both the null check and openPdf read intent.data. The
     * Global thumbnail height and selection colour are set before the layout is inflated and the
     * PDF is opened.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // window.statusBarColor exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.colorPrimary)
        }

        setDataUri()
        if (intent.data == null) {
            throw IllegalArgumentException("Missing data uri. Should point to valid pdf file")
        }

        val thumbsize = resources.getDimensionPixelSize(R.dimen.pdf_thumb_height)
        val density = resources.displayMetrics.density
        Global.thumbViewHeight = (thumbsize / density).toInt()
        Global.selColor = resolveThemeColor(this, R.attr.colorAccent)

        setContentView(R.layout.activity_toolbox_pdf)

        // Returns at once; the document reaches the views later through onDocumentOpened.
        openPdf(File(intent.data?.path))

        val tocButton = findViewById<ImageButton>(R.id.pdf_toc_button)
        tocButton.visibility = View.GONE

        // The extra holds the toc as a JSON array. If it has no entries, the button stays hidden.
        val tocJson = intent.getStringExtra(EXTRA_TOC) ?: ""
        if (tocJson.isNotEmpty()) {

            tableOfContents = parseTocItems(tocJson)

            // Posted so the rows are built after layout; it also runs when parsing gave no items,
            // and then it only clears the layout.
            findViewById<LinearLayout>(R.id.pdf_toc_layout).post { fillTocViews(tableOfContents) }

            if (tableOfContents.isNotEmpty()) {
                tocButton.visibility = View.VISIBLE
                tocButton.setOnClickListener { onTocButtonClick(it) }
            }
        }

        // Must run before the share button can be tapped, because it assigns sharePopup.
        setupShareMenu()
        findViewById<SeekBar>(R.id.pdf_thumb_seekbar).setOnSeekBarChangeListener(this)
        findViewById<ImageButton>(R.id.pdf_back_btn).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.pdf_share_button).setOnClickListener {
            sharePopup.show()
        }
        val title = findViewById<TextView>(R.id.pdf_title)
        title.text = intent.getStringExtra(EXTRA_TITLE)

        // Invoke the top bar to be open on start
        // Posted so it runs after layout
        findViewById<PdfBar>(R.id.pdf_top_bar).post {
            // On the first launch there is no saved state, so the top bar opens. After recreation
            // the saved top bar state is used, and the bottom bar always starts closed.
            val isOpen: Boolean = savedInstanceState?.getBoolean(STATE_DECOR_BAR_OPEN) ?: true
            findViewById<PdfBar>(R.id.pdf_top_bar).setOpen(isOpen, false)
            findViewById<PdfBar>(R.id.pdf_bottom_bar).setOpen(false, false)
        }

        // When no toolbox language has this id, the button keeps the image from the layout.
        val language = intent.getIntExtra(EXTRA_LANGUAGE, 0)
        val image = getFlagUriForId(language)
        if (image != "") {
            findViewById<ImageButton>(R.id.button_language).setImageURI(Uri.parse(image))
        }

        addLanguageMenu()
    }

    /**
     * Looks up "toolbox_languages" by id and returns the local path of that entry's "image"
     * through AppData, which onCreate parses as a URI. Unlike getToolboxLanguageIdForAppLanguage
     * it uses getArray!!, so a missing array fails here.
     */
    private fun getFlagUriForId(id: Int): String {

        val dataArray = Divisions.currentContent.json.getArray("toolbox_languages")!!

        dataArray.forEach {
            val language = it as KJsonObject
            if (language.optInt("id") == id) {
                return AppData.getFilePath(language.optString("image"))
            }
        }

        return ""
    }

    override fun onDestroy() {
        super.onDestroy()

        // The views opened with the document are closed before the document itself.
        findViewById<PDFLayoutView>(R.id.pdf_layout)?.PDFClose()
        findViewById<PDFViewThumb>(R.id.pdf_thumbview)?.thumbClose()
        // Null while openPdf is still opening; in that case openPdf's isDestroyed check closes the
        // document instead.
        document?.Close()
    }

    /**
     * Request code 105 is the one doSave starts. The bytes of the local file behind intent.data
     * are copied to the document the user created, and then its display name is read for the
     * toast.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful save request gets a copy of the shown PDF; the toast names the document.
        val uri = data?.data
        if (requestCode == 105 && resultCode == Activity.RESULT_OK && uri != null) {
            contentResolver.openOutputStream(uri)?.use { out -> File(intent.data?.path ?: "").inputStream().use { it.copyTo(out) } }
            val name = contentResolver.query(uri, null, null, null, null)?.use {
                if (it.moveToFirst()) it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)) else null
            }
            // When the query gives no row or a null cursor, the toast is shown without a name.
            Toast.makeText(this, getString(R.string.pdf_saved_to_file, name ?: ""), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Global.Init runs before the Document is created. The open, with an empty password argument,
     * runs on AsyncTask's default executor, and GetPagesMaxSize is called there only when the open
     * returned 0. The result is handled on the UI thread.
     */
    protected open fun openPdf(file: File) {
        Global.Init(this)

        val doc = Document()

        findViewById<ProgressBar>(R.id.pdf_progress).visibility = View.VISIBLE
        AsyncTask.execute {

            var res = doc.Open(file.absolutePath, "")
            if( res == 0 ) //opened successfully
            {
                doc.GetPagesMaxSize()
            }
            runOnUiThread {
                // Back during the open destroyed the activity: the document is closed here, after
                // the open, and no view is opened on it.
                if (isDestroyed) {
                    doc.Close()
                    return@runOnUiThread
                }
                // Assigned before the result is checked, so a failed open is still closed by
                // onDestroy.
                document = doc
                findViewById<ProgressBar>(R.id.pdf_progress).visibility = View.GONE
                // A non-zero result shows processOpenResult's message and finishes the activity.
                if(!processOpenResult(this, res) )
                    finish()
                else
                    onDocumentOpened(doc)
            }
        }
    }

    /**
     * The seek bar max is page count - 1, so progress equals the zero-based page index: 12 pages
     * give 0..11, and an empty document gives 0.
     */
    protected open fun onDocumentOpened(document: Document) {
        findViewById<PDFViewThumb>(R.id.pdf_thumbview).thumbOpen(document, this, false)
        findViewById<SeekBar>(R.id.pdf_thumb_seekbar).max = (document.GetPageCount() - 1).coerceAtLeast(0)
        findViewById<PDFLayoutView>(R.id.pdf_layout).PDFOpen(document, this)
        findViewById<PDFLayoutView>(R.id.pdf_layout).PDFSetView(3)
        val pageno: Int = intent.getIntExtra(EXTRA_START_PAGE, 0)
        // 0 is the default extra, so no jump is made for it.
        if (pageno != 0) {
            findViewById<PDFLayoutView>(R.id.pdf_layout)?.PDFGotoPage(pageno)
        }
    }

    /**
     * Refreshes the highlight before showing the list. The open is posted so that the scroll
     * view's height, which openTocView uses as the slide distance, is read after pending layout.
     */
    protected open fun onTocButtonClick(v: View) {
        if (isTocViewOpen()) {
            closeTocView()
        } else {
            val pageNo = findViewById<PDFLayoutView>(R.id.pdf_layout).PDFGetCurrPage()
            updateTocSelection(pageNo)
            findViewById<ScrollView>(R.id.pdf_toc_scrollview).post {
                openTocView()
            }
        }
    }

    /**
     * closeTocView hides the view only when its animation ends, so this reports open for the whole
     * slide-out.
     */
    protected open fun isTocViewOpen(): Boolean {
        return (findViewById<ScrollView>(R.id.pdf_toc_scrollview).visibility == View.VISIBLE)
    }
    protected open fun openTocView() {
        val tocScrollView = findViewById<ScrollView>(R.id.pdf_toc_scrollview)
        tocScrollView.visibility = View.VISIBLE

        // Starts one full height above its place, so the list slides down from the top edge over
        // 300 ms.
        tocScrollView.translationY = -tocScrollView.height.toFloat()
        findViewById<ScrollView>(R.id.pdf_toc_scrollview).animate()
                .withLayer()
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator(1.2f))
                .translationY(0f)

        // Add padding to toc list to align with the top bar
        val listContentLayout = findViewById<LinearLayout>(R.id.pdf_toc_layout)
        val decorBar = findViewById<PdfBar>(R.id.pdf_top_bar)
        // The top padding equals the top bar's height, so the first row starts below the bar.
        listContentLayout.setPadding(0, decorBar.height, 0, 0)

        // Stop auto-hide activity of top bar
        findViewById<PdfBar>(R.id.pdf_top_bar).autoHideTimeout = -1
        findViewById<PdfBar>(R.id.pdf_top_bar).setOpen(true, false)

        // The top bar is forced open without animation while the bottom bar slides closed.
        findViewById<PdfBar>(R.id.pdf_bottom_bar).setOpen(false, true)
    }

    /**
     * Slides the list up by its own height with an accelerating curve, then makes it INVISIBLE.
     * The top bar stays open.
     */
    protected open fun closeTocView() {

        findViewById<ScrollView>(R.id.pdf_toc_scrollview).animate()
                .withLayer()
                .setDuration(300)
                .setInterpolator(AccelerateInterpolator(1.2f))
                .translationY(-findViewById<ScrollView>(R.id.pdf_toc_scrollview).height.toFloat())
                .withEndAction {
                    findViewById<ScrollView>(R.id.pdf_toc_scrollview).visibility = View.INVISIBLE
                }

        findViewById<PdfBar>(R.id.pdf_top_bar).setOpen(true, false)
    }

    /**
     * Clears the list and adds one row per item. The name takes the remaining width (width 0,
     * weight 1), and the page number wraps its text. Rows are 42 dp tall with 16 dp side padding,
     * and non-header names get an extra 16 dp indent.
     */
    @SuppressLint("SetTextI18n")
    protected open fun fillTocViews(list: List<TocItem>) {

        val tocLayout = findViewById<LinearLayout>(R.id.pdf_toc_layout)
        tocLayout.removeAllViews()

        // Row height and padding in pixels
        val metrics = resources.displayMetrics
        // Example: at density 2.0 this is 84 px, and the 16 dp padding is 32 px.
        val toc_itemheight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42f, metrics).toInt()
        val toc_pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics).toInt()
        
                val handler = View.OnClickListener { view ->
                    val pageNo = view.tag
                    if (pageNo !is Int) {
                        // This seems better over crashing on cast error
                        return@OnClickListener
                    }

                    // Toc numbers are one-based and the layout view is zero-based, so a row
                    // showing 5 jumps to index 4.
                    findViewById<PDFLayoutView>(R.id.pdf_layout).PDFGotoPage(pageNo - 1)
                    closeTocView()
                }

                for (item in list) {
                    val row = LinearLayout(this)
                    row.orientation = LinearLayout.HORIZONTAL
                    row.setPadding(toc_pad, 0, toc_pad, 0)
                    row.gravity = Gravity.CENTER_VERTICAL
                    // The tag is read by the click handler above and by updateTocSelection.
                    row.tag = item.pageNo
                    row.setOnClickListener(handler)

                    val name = TextView(this) //left side
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    name.text = item.name
                    name.ellipsize = TextUtils.TruncateAt.END

                    if (!item.isHeader) {
                        name.setPadding(toc_pad, 0, 0, 0)
                    }
                    val pageno = TextView(this) //right side
                    pageno.text = item.pageNo.toString()
                    pageno.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)

                    row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    row.addView(pageno, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                    findViewById<LinearLayout>(R.id.pdf_toc_layout).addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toc_itemheight))
                }

    }

    /**
     * Builds the share, save and print popup for the document's URI. Without a data URI it returns
     * before creating the popup, leaving sharePopup unassigned.
     */
    protected open fun setupShareMenu() {

        val dataUri = intent.data ?: return

        val shareButton = findViewById<ImageButton>(R.id.pdf_share_button)
        val popup = PopupMenu(this, shareButton)
        val menu = popup.menu
        menu.add(R.string.action_share).setOnMenuItemClickListener {
            doShare(dataUri)
            true
        }

        menu.add(R.string.action_save).setOnMenuItemClickListener {
            doSave(dataUri)
            true
        }

        val printItem = menu.add(R.string.action_print)

        //printing requires native api >= KITKAT
        printItem.isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

        printItem.setOnMenuItemClickListener {
            doPrint(dataUri)
            true
        }

        // Lets a press-and-drag on the share button open the popup and pick an item in one
        // gesture.
        shareButton.setOnTouchListener(popup.dragToOpenListener)
        sharePopup = popup
    }

    /**
     * A file URI is turned into a content URI through FileProvider with the package name as
     * authority; FileProvider throws if no provider with that authority covers the file. The read
     * grant lets the chosen app open it.
     */
    protected open fun doShare(uri: Uri) {

        val dataUri = if (uri.scheme != "file") uri
        else FileProvider.getUriForFile(this, packageName, File(uri.path))

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, dataUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)))
    }

    protected open fun doSave(uri: Uri) {
        //save to document folder

        var suppFrame = false
        // Only API levels above KITKAT take the document picker path; lower levels get the toast
        // and return.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            //api level 19 KitKat
            suppFrame = true
        }

        if (!suppFrame) {
            //only supported above api level 19
            Toast.makeText(this, "Unsupported", Toast.LENGTH_SHORT).show()
            return
        }

        //SAF AOSP, nice user experience
        val saveIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            type = "application/pdf"
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addCategory(Intent.CATEGORY_OPENABLE)
            // The picker suggests the PDF's last path segment as the new file's name.
            val fileName = uri.lastPathSegment
            putExtra(Intent.EXTRA_TITLE, fileName)
        }

        // onActivityResult matches this request code to copy the file into the created document.
        startActivityForResult(saveIntent, 105)

    }

    /**
     * The job is named after the URI's last path segment, or an empty string when there is none;
     * PdfDocumentAdapter gets the application context and the URI.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected open fun doPrint(uri: Uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(this, R.string.pdf_print_not_available, Toast.LENGTH_SHORT).show()
            return
        }

        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = uri.lastPathSegment
        val printAdapter = PdfDocumentAdapter(applicationContext, uri)
        printManager.print(jobName ?: "", printAdapter, PrintAttributes.Builder().build())
    }

   
    /**
     * Holds the activity weakly, so a pending delayed message does not keep a finished activity
     * alive. Message what = 1 carries the target zero-based page in arg1.
     */
    class SeekBarHandler(activity: ToolboxPdfActivity) : Handler() {
        private val activityRef = WeakReference<ToolboxPdfActivity>(activity)

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    val pageno: Int = msg.arg1
                    // If the activity is gone, the message is dropped.
                    val activity: ToolboxPdfActivity = activityRef.get() ?: return
                    activity.findViewById<PDFLayoutView>(R.id.pdf_layout)?.PDFGotoPage(pageno)
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Back closes an open toc before it leaves the screen.
     */
    override fun onBackPressed() {
        if (isTocViewOpen()) {
            closeTocView()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** BEGIN Seek bar listener */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Only onProgressChanged acts on the seek bar; the start and stop callbacks do nothing.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Each user move cancels the pending jump and posts a new one 200 ms later, so only the
     * position held for 200 ms is applied. Example: dragging through 3, 4 and 5 within 200 ms
     * jumps only to 5.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val message = seekBarHandler.obtainMessage(1, progress, 0)
            seekBarHandler.removeMessages(1)
            seekBarHandler.sendMessageDelayed(message, 200)
        }
    }
    /** END Seek bar listener */

    override fun onSaveInstanceState(outState: Bundle) {
        // Assigned newly shown page to intent, used when the document is reopened
        val currentPageNo = findViewById<PDFLayoutView>(R.id.pdf_layout).PDFGetCurrPage()
        // Written to the intent rather than to outState; recreate() keeps the intent, so
        // onDocumentOpened starts on this page.
        intent.putExtra(EXTRA_START_PAGE, currentPageNo)

        // Open state of top bar
        val isTopBarOpen = findViewById<PdfBar>(R.id.pdf_top_bar).isOpen
        // Only the top bar's state is saved; onCreate always starts the bottom bar closed.
        outState.putBoolean(STATE_DECOR_BAR_OPEN, isTopBarOpen)
        super.onSaveInstanceState(outState)
    }

    companion object {

        const val EXTRA_JSON = "mobile.nl.evririo.bamsafety.extra.json"
        const val EXTRA_TITLE = "mobile.nl.evririo.bamsafety.extra.title"
        const val EXTRA_LANGUAGE = "mobile.nl.evririo.bamsafety.extra.language" //value is language id
        const val EXTRA_START_PAGE = "mobile.nl.evririo.bamsafety.extra.start_page"
        const val EXTRA_ACTIONS = "mobile.nl.evririo.bamsafety.extra.actions"
        const val EXTRA_TOC = "mobile.nl.evririo.bamsafety.extra.toc"

        /**
         * Read in onCreate's posted block, which falls back to open when there is no saved state.
         */
        private const val STATE_DECOR_BAR_OPEN = "TOP_BAR_STATE"

        /**
         * The toc is stored as the array's string form, which onCreate parses.
         */
        fun getLaunchIntent(context: Context, json: String, title: String = "", language: Int = 0, startPage: Int = 0, actions: KJsonArray = KJsonArray(), toc: KJsonArray = KJsonArray()): Intent {
            // json needs a "data" array whose entries carry language_id, language and file.
            // language and startPage default to 0, which gives the first-entry fallback and no
            // page jump.
            val intent = Intent(context, ToolboxPdfActivity::class.java)
            intent.putExtra(EXTRA_JSON, json)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_LANGUAGE, language)
            intent.putExtra(EXTRA_START_PAGE, startPage)
            intent.putExtra(EXTRA_ACTIONS, actions.toString())
            intent.putExtra(EXTRA_TOC, toc.toString())

            return intent
        }

        /**
         * Turns the Document.Open result into a yes or no. For example, -3 shows the
         * invalid-format message and returns false, and an unlisted code such as -5 shows the
         * unknown-failure message.
         */
        fun processOpenResult(context: Context, resultCode: Int): Boolean {
            if (resultCode == 0) {
                return true
            } else {
                val msg = when (resultCode) {
                    -1 -> R.string.failed_invalid_password
                    -2 -> R.string.failed_encryption
                    -3 -> R.string.failed_invalid_format
                    -10 -> R.string.failed_invalid_path
                    else -> R.string.failed_unknown
                }

                Toast.makeText(context, context.getString(msg), Toast.LENGTH_SHORT).show()
                return false
            }
        }
    }
}
