/*
 * Turns a list of news JSON objects into a flat list of headers, items and read-more rows for a
 * RecyclerView. setData groups the items by category_id against the current content's news
 * categories. It orders the groups as those categories are listed, with the fallback group last,
 * and flattens them into flatData. The view types, binding and click lookups all index flatData.
 * Clicks are resolved from the holder's current position and passed to the listeners set through
 * the two setters.
 */
package com.evririo.projects.page.news

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optLong
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.Divisions
import mobile.nl.appstudio.bamsafety.R

/**
 * The news of a tab grouped by category: a header per category (the first one, at position 0, is
 * not displayed), its items and, when several categories share the list, at most MAX_ITEMS items
 * followed by a read more entry.
 */
class NewsPageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigned in setData before flatData is built, since hasCategories reads it while flattening.
     */
    var categories: Map<NewsEntry.Category, List<NewsEntry.NewsItem>> = emptyMap()
        private set

    var flatData: List<NewsEntry> = emptyList()
        private set

    private var onItemClickListener: ((id: Long, json: KJsonObject) -> Unit)? = null
    private var onReadMoreClickListener: ((category: NewsEntry.Category) -> Unit)? = null

    /**
     * Category of the items whose category_id matches no known category.
     */
    private val emptyCategory = NewsEntry.Category(0, ProjectApp.INSTANCE.getString(R.string.category_top), "")

    fun setOnItemClickListener(listener: (id: Long, json: KJsonObject) -> Unit) {
        onItemClickListener = listener
    }

    fun setOnReadMoreClickListener(listener: (category: NewsEntry.Category) -> Unit) {
        onReadMoreClickListener = listener
    }

    fun setData(data: List<KJsonObject>) {
        val allCategories = Divisions.currentContent.newsCategories.objects().map {
            NewsEntry.Category(it.optLong("id"), it.optString("name", it.optString("title")), it.optString("icon"))
        } + emptyCategory

        // Each item goes to the first category with its category_id, or to the fallback category;
        // sorting by index in allCategories puts the fallback, appended last, after the listed
        // ones.
        categories = data.map { NewsEntry.NewsItem(it) }
            .groupBy { item -> allCategories.firstOrNull { it.id == item.json.optLong("category_id") } ?: emptyCategory }
            .toSortedMap(compareBy<NewsEntry.Category> { allCategories.indexOf(it) })

        // A with 5 items and B with 1 give [A, a1, a2, ReadMore(A), B, b1]; with only one group
        // nothing is cut.
        flatData = categories.flatMap { (category, items) ->
            val truncated = hasCategories() && items.size > MAX_ITEMS
            listOf(category) + items.take(if (truncated) MAX_ITEMS else items.size) +
                    listOfNotNull(NewsEntry.ReadMore(category).takeIf { truncated })
        }
        // The whole list is replaced, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> NewsHeaderViewHolder(inflater.inflate(R.layout.page_news_header, parent, false))
            // Listeners are attached once per holder and read holder.adapterPosition at click
            // time, so a recycled holder reports the row it now shows; getOrNull covers
            // NO_POSITION (-1).
            1 -> NewsPageViewHolder(inflater.inflate(R.layout.page_news_list_item, parent, false)).also { holder ->
                holder.itemView.setOnClickListener {
                    val item = flatData.getOrNull(holder.adapterPosition) as? NewsEntry.NewsItem ?: return@setOnClickListener
                    // Passes -1 as the id when the item has no content_id.
                    onItemClickListener?.invoke(item.json.optLong("content_id", -1), item.json)
                }
            }
            else -> NewsReadMoreViewHolder(inflater.inflate(R.layout.page_news_read_more, parent, false)).also { holder ->
                holder.itemView.findViewById<View>(R.id.news_read_more_text).setOnClickListener {
                    val item = flatData.getOrNull(holder.adapterPosition) as? NewsEntry.ReadMore ?: return@setOnClickListener
                    onReadMoreClickListener?.invoke(item.category)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val entry = flatData[position]) {
            is NewsEntry.Category -> (holder as NewsHeaderViewHolder).also {
                // The height is set on every bind because holders are recycled: a holder once
                // shown at position 0 would otherwise keep height 0.
                it.bind(entry)
                // Position 0 is a dummy header: the category selector above the list shows it.
                it.itemView.layoutParams.height = if (position == 0) 0
                else it.itemView.resources.getDimensionPixelSize(R.dimen.news_category_header_height)
            }
            is NewsEntry.NewsItem -> (holder as NewsPageViewHolder).bind(entry.json)
            is NewsEntry.ReadMore -> (holder as NewsReadMoreViewHolder).bind(entry)
        }
    }

    override fun getItemCount() = flatData.size

    /**
     * The numbers match the branches of onCreateViewHolder: 0 header, 1 item, and anything else
     * read more.
     */
    override fun getItemViewType(position: Int) = when (flatData[position]) {
        is NewsEntry.Category -> 0
        is NewsEntry.NewsItem -> 1
        is NewsEntry.ReadMore -> 2
    }

    /**
     * Uses data class equality, so any category with the same id, name and icon is found; gives -1
     * when absent.
     */
    fun getAdapterPosition(category: NewsEntry.Category) = flatData.indexOf(category)

    /**
     * The category whose block holds the given position, or null when there is none.
     */
    fun findCategory(position: Int): NewsEntry.Category? {
        if (position !in flatData.indices) return null
        // In [A, a1, a2, ReadMore(A), B, b1], position 3 gives A and position 5 gives B; a header
        // position gives that header.
        return flatData.subList(0, position + 1).lastOrNull { it is NewsEntry.Category } as? NewsEntry.Category
    }

    /**
     * True for two or more groups; the fallback group counts as one as soon as any item falls into
     * it.
     */
    fun hasCategories() = categories.size > 1

    companion object {
        private const val MAX_ITEMS = 2
    }
}
