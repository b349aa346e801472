/*
 * Lists one level of the toolbox tree held in Divisions.currentContent.json, with one page
 * instance per level. Without a "toolboxID" argument the page lists the root "toolbox" array. With
 * one, it searches depth-first for that entry and lists its "data" children. Tapping an entry
 * whose first child is a PDF opens the PDF activity; an entry with other children pushes a new
 * ToolboxPage for that entry's id. The shown language comes first from the stored preference, then
 * from the app language matched against "toolbox_languages", then falls back to 1. The list is
 * rebuilt whenever an activity returns a result.
 */
package com.evririo.projects.page.toolbox

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.LazyPreferenceDelegate
import com.evririo.kutils.PreferenceDelegateHelper
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import mobile.nl.appstudio.bamsafety.R
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.pdfreader.ToolboxPdfActivity

class ToolboxPage : BasePage() {

    /**
     * Each nested page reports its own toolbox id rather than a fixed id.
     */
    override val pageId: Int
        get() = thisPageId

    /**
     * The preferences are fetched lazily through requireContext, so languageId must not be read
     * before the page is attached.
     */
    private val languageIdDelegate = LazyPreferenceDelegate(
        { PreferenceDelegateHelper.getPreferences(requireContext(), null) },
        "defaultLanguage",
        PreferenceDelegateHelper.getImplicitDefault<Int>()!!
    )

    var languageId: Int by languageIdDelegate
        private set

    private lateinit var adapter: ToolboxAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.page_toolbox, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setData(thisPageId)

        adapter = ToolboxAdapter()
        requireView().findViewById<RecyclerView>(R.id.toolbox_recycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.toolbox_recycler).adapter = adapter
        adapter.onItemClickListener = {
            if (it.optArray("data").size != 0 && (it.getArray("data")!!.get(0) as KJsonObject).optString("content_type").equals("pdf", true)) {
                // The whole entry is passed to the reader as its JSON string.
                openPdf(it.toString(), getSelectedLanguageId())
            } else if (it.optArray("data").size != 0) {
                // Drilling down creates a fresh page whose argument is the entry's id, or -1 when
                // the entry has none.
                ToolboxPage().also { page ->
                    page.createArguments().putInt("toolboxID", it.optInt("id", -1))
                    baseActivity?.showPage(page)
                }
            }
        }
        setupRecyclerView()
        updateData()
    }

    override fun applyWindowInsets(insets: Rect) {
        requireView().findViewById<RecyclerView>(R.id.toolbox_recycler).setPadding(insets.left, 0, insets.right, insets.bottom)
        // Clipping is on when any inset is non-zero and off when all insets are zero.
        requireView().findViewById<RecyclerView>(R.id.toolbox_recycler).clipToPadding = insets != Rect()
        // The root view takes only the top inset, while the list takes the sides and bottom, so
        // rows can scroll under the bottom inset.
        view?.setPadding(0, insets.top, 0, 0)
    }

    /**
     * Worked example: if the preference is 0 and the app language is "nl", and toolbox_languages
     * holds an entry with code "nl" and id 3, the result is 3.
     */
    fun getSelectedLanguageId(): Int = when {
        languageId != 0 -> languageId
        Divisions.selectedLanguage != "" -> compareAppLanguageToToolboxLanguageId()
        else -> 1
    }

    /**
     * uses 2 language codes to match the ToolboxLanguageId to said content
     * */
    fun compareAppLanguageToToolboxLanguageId(): Int {
        // Scans in order with a case-sensitive match; the first matching entry's id wins (or 1 if
        // it has no id), and no match gives 1.
        val languageArray = Divisions.currentContent.json.optArray("toolbox_languages")
        languageArray.forEach { language ->
            if ((language as KJsonObject).optString("code").contentEquals(Divisions.selectedLanguage)) {
                return language.optInt("id", 1)
            }
        }
        return 1
    }

    fun openPdf(json: String, languageId: Int){
        // The intent's class is set explicitly to ToolboxPdfActivity, and request code 0 makes
        // onActivityResult refresh the list when the reader closes.
        startActivityForResult(ToolboxPdfActivity.getLaunchIntent(context!!, json,"", languageId).also {
            it.setClass(requireContext(), ToolboxPdfActivity::class.java)
        }, 0)
    }

    private fun setupRecyclerView() {
        val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.divider_toolbox)!!)
        requireView().findViewById<RecyclerView>(R.id.toolbox_recycler).addItemDecoration(itemDecoration)
    }

    /**
     * When arguments exist but lack the key, getInt gives 0; only null arguments give
     * R.id.toolbox_main.
     */
    private val thisPageId: Int
        get() = arguments?.getInt("toolboxID") ?: R.id.toolbox_main

    private fun updateData(){
        adapter.setData(getData(), getSelectedLanguageId())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes for any request or result code, so a language chosen in the reader is picked
        // up.
        updateData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setData(toolboxId: Int) {
        (Divisions.currentContent.json.also { rootJson ->
            if (toolboxId == -1) {
                // An id of -1 makes the page use the whole content root.
                data = rootJson
            } else {
                data = iterateThroughData(rootJson, toolboxId)
            }
        })
    }

    // Depth-first search for the toolbox entry with the given id
    private fun iterateThroughData(node: KJsonObject, id: Int): KJsonObject? {
        // The root keeps its entries under "toolbox" and nested entries keep theirs under "data".
        // The search returns the first match in pre-order and skips only entries with an
        // explicitly empty "data" array.
        node.getArray(if (!node.contains("toolbox")) "data" else "toolbox").objects().forEach { json ->
            if (json.optInt("id") == id) return json
            val children = json.getArray("data")
            if (children == null || children.size != 0) {
                iterateThroughData(json, id)?.let { return it }
            }
        }
        return null
    }

    /**
     * When the search found a node, its "data" children are listed. Otherwise data is reset to the
     * root and the top-level "toolbox" array is listed instead.
     */
    private fun getData() = if (data != null && data!!.isNotEmpty()) {
        data.getArray("data").objects()
    } else {
        data = Divisions.currentContent.json
        data.getArray("toolbox").objects()
    }

    /**
     * Every level of the tree highlights the same toolbox menu entry.
     */
    override fun findMenuId() = R.id.menu_toolbox
}
