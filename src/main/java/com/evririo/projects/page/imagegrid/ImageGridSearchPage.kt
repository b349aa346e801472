/*
 * Search variant of the image grid list page: it hides the bottom bar, opens without a transition
 * and expands the search action as soon as the toolbar menu is set up. The expanded search view is
 * bound to the adapter. Losing its focus leaves the page unless the focus loss came from opening a
 * result, which isOpeningResult marks between an item click and the next focus change.
 */
package com.evririo.projects.page.imagegrid

import android.view.Menu

import androidx.appcompat.widget.SearchView

import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optInt
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.PageNoTransition

import mobile.nl.appstudio.bamsafety.R

open class ImageGridSearchPage : ImageGridListPage() {
    private var isOpeningResult = false

    override var hideBottomBar: Boolean = true

    override val pageId: Int get() {
        /**
         * Page id per category filter, derived from the id of the parent page.
         */
        return -1_000 * categoryFilter.coerceAtLeast(1) - super.pageId
    }

    override fun onItemClicked(id: Long, json: KJsonObject) {
        // Set before the detail page takes focus away from the search view, so the focus listener
        // does not navigate back.
        isOpeningResult = true
        // Only open the detail page when a content page can be created for the item
        PageFactory.createContentPage(requireContext(), json)?.also {
            val page = SafieDetailPage().also {
                it.createArguments().putInt("content_id", json.optInt("id"))
            }
            baseActivity?.showPage(page, true)
        }
    }

    override fun setupToolbarMenu(menu: Menu) {
        menu.findItem(R.id.menu_search)?.also { searchItem ->
            searchItem.expandActionView()
            val searchView = searchItem.actionView as SearchView
            adapter.bindToView(searchView)
            searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                when {
                    !hasFocus && !isOpeningResult -> baseActivity?.onBackPressed()
                }
                // Reset on every focus change, so only the first focus loss after a click is
                // ignored.
                isOpeningResult = false
            }
        }
    }

    override fun getPreferredTransition(): PageNoTransition {
        return PageNoTransition()
    }

    override fun findMenuId(): Int {
        return R.id.menu_safie_grid
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
