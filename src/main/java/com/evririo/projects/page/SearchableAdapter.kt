/*
 * Keeps the full list and a filtered copy. setData replaces the full list, and typing in the bound
 * SearchView stores the query text; both rerun applyFilter, which notifies the RecyclerView and
 * the result listener. Positions and the item count refer to the filtered copy, never to the full
 * list.
 */
package com.evririo.projects.page

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import mobile.nl.appstudio.bamsafety.R

/** A RecyclerView adapter over a list that a bound SearchView filters with searchPredicate. */
abstract class SearchableAdapter<VH : RecyclerView.ViewHolder, T> : RecyclerView.Adapter<VH>() {

    /**
     * Matches everything by default; setting it does not refilter until the data or the query
     * changes.
     */
    var searchPredicate: (item: T, query: String) -> Boolean = { _, _ -> true }

    private var allData: List<T> = emptyList()
    private var filteredData: List<T> = emptyList()
    private var searchText = ""
    private var onSearchResultChanged: ((List<T>) -> Unit)? = null
    private var boundView: SearchView? = null

    fun setData(data: List<T>) {
        allData = data
        applyFilter()
    }

    fun getItem(position: Int): T = filteredData[position]

    override fun getItemCount() = filteredData.size

    fun setOnSearchResultChanged(listener: (List<T>) -> Unit) {
        onSearchResultChanged = listener
    }

    fun getLastSearchText() = searchText

    fun bindToView(searchView: SearchView) {
        boundView = searchView
        // The tag marks which adapter owns the view, so unbindFromView leaves the listener alone
        // if another adapter has since bound the same SearchView.
        searchView.setTag(R.id.bound_search_helper, this)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                filter(query)
                // Returning false lets the SearchView carry out its default submit action as well.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                filter(newText)
                return true
            }
        })
    }

    fun unbindFromView() {
        boundView?.takeIf { it.getTag(R.id.bound_search_helper) === this }?.apply {
            setOnQueryTextListener(null)
            setTag(R.id.bound_search_helper, null)
        }
        boundView = null
    }

    /**
     * Clears the query, so the full list shows again and the result listener fires.
     */
    fun resetFilter() = filter("")

    private fun filter(text: String) {
        searchText = text
        applyFilter()
    }

    private fun applyFilter() {
        // A blank or whitespace-only query shows all items without calling the predicate;
        // otherwise the predicate gets the trimmed query, while getLastSearchText keeps the raw
        // text.
        val query = searchText.trim()
        filteredData = if (query.isEmpty()) allData else allData.filter { searchPredicate(it, query) }
        notifyDataSetChanged()
        onSearchResultChanged?.invoke(filteredData)
    }
}
