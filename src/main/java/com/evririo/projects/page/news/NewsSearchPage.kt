package com.evririo.projects.page.news

import android.view.Menu
import androidx.appcompat.widget.SearchView
import com.evririo.projects.page.PageNoTransition
import mobile.nl.appstudio.bamsafety.R

/**
 * Searches the entries of a news menu from an expanded search field; closing the field goes back.
 */
class NewsSearchPage : NewsListPage() {

    override var hideBottomBar: Boolean = true

    override val pageId: Int get() = super.pageId - 1

    override fun setupToolbarMenu(menu: Menu) {
        menu.findItem(R.id.menu_search)?.also { searchItem ->
            searchItem.isVisible = true
            searchItem.expandActionView()
            val searchView = searchItem.actionView as SearchView
            adapter.bindToView(searchView)
            // Focus also goes when a result opens; this page is no longer visible then.
            searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                if (!hasFocus && isVisible) baseActivity?.onBackPressed()
            }
        }
    }

    override fun getPreferredTransition() = PageNoTransition()

    override fun findMenuId() = arguments?.getInt("content_id") ?: 0
}
