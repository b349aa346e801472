/*
 * Reuses the news list, but takes its page id from findContentId and turns on pull to refresh.
 */
package com.evririo.projects.page.calendar

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evririo.projects.page.news.NewsListPage
import mobile.nl.appstudio.bamsafety.R

/**
 * The agenda tab: the agenda's entries with their dates, searchable, with pull to refresh.
 */
class CalendarPage : NewsListPage() {

    override val pageId: Int get() = findContentId()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SwipeRefreshLayout>(R.id.news_list_refresh).let {
            // The refresh layout is enabled here before setupRefreshLayout wires it.
            it.isEnabled = true
            setupRefreshLayout(it)
        }
    }

    /**
     * Reselecting the tab scrolls the list back to the first entry; without a view nothing
     * happens.
     */
    override fun onReselected() {
        view?.findViewById<RecyclerView>(R.id.news_list_recycler)?.smoothScrollToPosition(0)
    }
}
