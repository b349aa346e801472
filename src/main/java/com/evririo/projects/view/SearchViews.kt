package com.evririo.projects.view

import androidx.appcompat.widget.SearchView

/** Clears every listener a page may have put on the toolbar's search view. */
fun removeSearchListeners(searchView: SearchView) {
    searchView.setOnQueryTextListener(null)
    searchView.setOnQueryTextFocusChangeListener(null)
    searchView.setOnCloseListener(null)
    searchView.setOnSearchClickListener(null)
    searchView.setOnSuggestionListener(null)
}
