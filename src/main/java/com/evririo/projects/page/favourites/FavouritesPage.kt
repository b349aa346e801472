package com.evririo.projects.page.favourites

import androidx.preference.PreferenceManager
import com.evririo.kutils.json.KJsonObject
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.news.NewsListPage
import mobile.nl.appstudio.bamsafety.R

/**
 * The entries of the division that the user marked as favourite (menu_favourite on a content page).
 */
class FavouritesPage : NewsListPage() {

    override val pageId: Int get() = R.id.menu_favourites

    override val listData: List<KJsonObject> get() = ids.mapNotNull { Divisions.currentContent.findById(it.toInt()) }

    override fun onShow() {
        adapter.setData(listData)
    }

    companion object {
        private val preferences get() = PreferenceManager.getDefaultSharedPreferences(ProjectApp.INSTANCE)
        private val key get() = "favourites_${Divisions.selectedDivision}"
        private val ids: Set<String> get() = preferences.getStringSet(key, null) ?: emptySet()

        fun isFavourite(contentId: Int) = contentId.toString() in ids

        /**
         * Adds or removes the entry; returns whether it is a favourite now.
         */
        fun toggleFavourite(contentId: Int): Boolean {
            val favourite = !isFavourite(contentId)
            val newIds = if (favourite) ids + contentId.toString() else ids - contentId.toString()
            preferences.edit().putStringSet(key, newIds).apply()
            return favourite
        }
    }
}
