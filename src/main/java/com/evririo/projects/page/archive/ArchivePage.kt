package com.evririo.projects.page.archive

import com.evririo.kutils.json.KJsonObject
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.news.NewsListPage
import mobile.nl.appstudio.bamsafety.R

/**
 * The division's archived entries, which no other list shows.
 */
class ArchivePage : NewsListPage() {

    override val pageId: Int get() = R.id.menu_archive

    override val listData: List<KJsonObject> get() = Divisions.currentContent.getArchive()
}
