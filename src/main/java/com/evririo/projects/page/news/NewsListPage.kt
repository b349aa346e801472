/*
 * Shows the entries of the page's data in a searchable list, optionally narrowed to one category.
 * listData keeps the non-archived entries, and for a positive category_id argument only those of
 * that category, and hands them to NewsListAdapter. A click opens the entry through PageFactory.
 * The toolbar's search view is bound to the adapter when the menu is set up and unbound in onHide.
 * The adapter's filter is reset once the view is destroyed, and subclasses can replace listData
 * and onItemClicked.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optLong
import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFactory
import mobile.nl.appstudio.bamsafety.R

/**
 * The non-archived entries of a menu (content_id), of one category when category_id is given, in a
 * searchable list.
 */
open class NewsListPage : BasePage() {

    /**
     * A field of the page, so the adapter and its state outlive each view created for it.
     */
    protected val adapter = NewsListAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_news_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter.onItemClickListener = { _, item -> onItemClicked(item) }
        // Shows the no-results view whenever the adapter reports an empty result.
        adapter.setOnSearchResultChanged { view.findViewById<View>(R.id.news_no_results).setVisibleIf(it.isEmpty()) }
        adapter.setData(listData)

        view.findViewById<RecyclerView>(R.id.news_list_recycler).let {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(context)
            it.addItemDecoration(StickyItemDecoration(requireContext()))
        }

        view.findViewById<TextView>(R.id.news_list_header).apply {
            // Named after the selected category; with no category_id, or none that matches, the
            // text is null.
            text = Divisions.currentContent.newsCategories.objects()
                .firstOrNull { categoryId > 0 && it.optLong("id") == categoryId }?.optString("name")
            setGoneIfEmpty()
        }
    }

    protected open fun onItemClicked(item: KJsonObject) {
        PageFactory.createContentPage(requireContext(), item)?.let { baseActivity?.showPage(it) }
    }

    override fun setupToolbarMenu(menu: Menu) {
        menu.findItem(R.id.menu_search)?.let {
            it.isVisible = true
            // The menu item's action view becomes the adapter's search input.
            adapter.bindToView(it.actionView as SearchView)
        }
    }

    override fun onHide() {
        // Stops the search view from driving this adapter while the page is hidden.
        adapter.unbindFromView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets the filter after the view is gone, since the adapter is kept with the page.
        adapter.resetFilter()
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    }

    // Each category gets its own page id, apart from the menu's own page
    override val pageId: Int get() = -1000 * (categoryId + 1).toInt() - super.pageId

    /**
     * A missing argument gives 0, which listData and the header treat as no category filter; in
     * pageId, category 0 gives -1000 - super.pageId and category 2 gives -3000 - super.pageId.
     */
    protected val categoryId: Long
        get() = arguments?.getLong("category_id", 0L) ?: 0L

    protected open val listData: List<KJsonObject>
        get() = data.getArray("data").objects().filter {
            // "Yes" is the only archive value that hides an entry; a categoryId of 0 or below
            // keeps every category.
            it.optString("archive") != "Yes" && (categoryId <= 0 || it.optLong("category_id") == categoryId)
        }
}
