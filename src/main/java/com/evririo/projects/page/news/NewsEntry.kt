package com.evririo.projects.page.news

import com.evririo.kutils.json.KJsonObject

/**
 * Entries the news list shows: category header, news item, read-more link.
 */
sealed class NewsEntry {
    data class Category(val id: Long, val name: String, val icon: String) : NewsEntry()

    data class NewsItem(val json: KJsonObject) : NewsEntry()

    data class ReadMore(val category: Category) : NewsEntry()
}
