/*
 * Shows a searchable three-column grid of entries from Divisions.currentContent.safieData,
 * dropping archived ones and, when a positive category_id argument is present, keeping only
 * entries whose company_id equals it. The adapter gets its data in onViewCreated, is bound to the
 * toolbar SearchView in setupToolbarMenu and unbound in onHide, and its search callback toggles a
 * no-results label. A header shows the matching category name, and applyWindowInsets lets a
 * visible header take the top inset before the grid is padded.
 */
package com.evririo.projects.page.imagegrid

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.extention.animateVisibility
import com.evririo.kutils.extention.changePadding
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import mobile.nl.appstudio.bamsafety.R
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.news.ItemSpacingDecoration

open class ImageGridListPage : BasePage() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.page_imagegrid_searchable, container, false)
    }

    /**
     * Held by the page rather than the view, so it outlives onDestroyView and keeps its filter
     * state unless reset there.
     */
    internal val adapter = ImageGridListAdapter()

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        adapter.setData(listData)
        adapter.onItemClickListener = ::onItemClicked

        val recycler = requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler)
        recycler.adapter = adapter
        recycler.layoutManager = GridLayoutManager(context, 3)
        recycler.addItemDecoration(ItemSpacingDecoration(spacing = 1))

        // The label appears only when a non-empty query matches nothing, so an empty grid with no
        // query shows no message.
        adapter.setOnSearchResultChanged { filteredData ->
            val noResultsVisible = filteredData.isEmpty() && adapter.getLastSearchText().length > 0
            val noResultsView = requireView().findViewById<TextView>(R.id.imagegrid_no_results)
            noResultsView.animateVisibility(if (noResultsVisible) View.VISIBLE else View.GONE)
        }

        val categoryId = categoryFilter
        // Zero or negative means no category; the header text is then left unset before
        // setGoneIfEmpty runs below.
        if (categoryId > 0) {
            Divisions.currentContent.safieCategories.objects().firstOrNull {
                it.optInt("id", 0) == categoryId
            }?.let {
                val txtCategoryHeader : TextView = requireView().findViewById<TextView>(R.id.imagegrid_category_header)
                txtCategoryHeader.text = it.optString("name")
            }
        }

        val txtCategoryHeader : TextView = requireView().findViewById<TextView>(R.id.imagegrid_category_header)
        txtCategoryHeader.setGoneIfEmpty()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the adapter's filter, since the adapter field survives into the next view.
        adapter.resetFilter()
    }

    override fun onShow() {

    }

    override fun onHide() {
        adapter.unbindFromView()
    }

    // Each category filter gets its own page id
    override val pageId: Int get() = 1000 * -(categoryFilter + 1) - super.pageId

    /**
     * Opens a detail page for the entry's content_id, defaulting to 0 when absent; open so
     * subclasses can change the target.
     */
    protected open fun onItemClicked(id: Long, json: KJsonObject) {
        SafieDetailPage().also {
            it.createArguments().putInt("content_id", json.optInt("content_id", 0))
        }.also { baseActivity?.showPage(it) }
    }

    override fun setupToolbarMenu(menu: Menu) {
        val searchItem = menu.findItem(R.id.menu_search)
        // A menu without the search item leaves the adapter unbound.
        if (searchItem != null) {
            searchItem.isVisible = true
            val searchView = searchItem.actionView as SearchView
            adapter.bindToView(searchView)
        }
    }

    override fun applyWindowInsets(insets: Rect) {
        val txtCategoryHeader = requireView().findViewById<TextView>(R.id.imagegrid_category_header)
        // A visible header grows by the top inset (a 48px dimension with a 24px inset becomes
        // 72px) and takes that inset as padding.
        if (txtCategoryHeader.visibility != View.GONE) {
            txtCategoryHeader.layoutParams.height = resources.getDimensionPixelSize(R.dimen.imagegrid_category_header_height) + insets.top
            txtCategoryHeader.changePadding(top = insets.top + dp(4))
            // Zeroed so the grid below does not pad for the top inset a second time.
            insets.top = 0
        }

        val recycler = requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler)
        recycler.setPadding(insets.left, insets.top, insets.right, 0)
        recycler.clipToPadding = !insets.isEmpty
        (recycler.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = insets.bottom
    }

    protected val categoryFilter: Int
        get() {
            // Missing arguments or a missing key both yield 0, meaning unfiltered.
            return arguments?.getInt("category_id", 0) ?: 0
        }

    protected val listData: List<KJsonObject>
        get() {
            // Recomputed on every access; only an archive value of exactly "Yes" is excluded, so a
            // missing value keeps the entry.
            val filteredData = Divisions.currentContent.safieData.objects().filter {
                it.optString("archive") != "Yes"
            }
            val filterId = categoryFilter
            if (filterId > 0) {
                return filteredData.filter {
                    it["company_id"] == filterId
                }
            }
            return filteredData
        }

}
