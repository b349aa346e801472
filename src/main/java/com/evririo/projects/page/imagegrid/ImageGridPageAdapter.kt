/*
 * Turns a list of JSON image records into a flat RecyclerView list of category headers, rows of up
 * to three images and read more items. setData must run before the adapter is queried, because it
 * initialises flatData, which every position-based method indexes. Records are grouped into rows
 * by company_id, which is matched against the current division's category ids. onBindViewHolder
 * stores each position in the item view's tag, and the read more click handler later reads that
 * tag to find its entry.
 */
package com.evririo.projects.page.imagegrid

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optLong
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.Divisions

import mobile.nl.appstudio.bamsafety.R

class ImageGridPageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The image rows per category, sorted in the order of the known categories.
     */
    var categories: Map<ImageEntry.Category, List<ImageEntry.ImageListRow>> = emptyMap()
        private set

    /**
     * Called with the category of the read more item whose button was clicked.
     */
    var onReadMoreClickListener: ((category: ImageEntry.Category) -> Unit)? = null
    /**
     * Handed to each row holder when the holder is created, so it has to be set before rows are
     * first created; holders that already exist keep the old value.
     */
    var onItemClickListener: ((id: Long, json: KJsonObject) -> Unit)? = null

    /**
     * The flattened data which will be displayed: category headers, image rows and read more items.
     */
    lateinit var flatData: List<ImageEntry>

    /**
     * Fallback category for rows whose category is not among the known categories.
     */
    private val emptyCategory = ImageEntry.Category(0, ProjectApp.INSTANCE.getString(R.string.category_top), "")

    init {
        // Stable ids come from getItemId, which keeps headers, read more items and rows apart by
        // sign and offset.
        setHasStableIds(true)
    }

    fun setData(data: List<KJsonObject>) {
        val safieCategories = Divisions.currentContent.safieCategories

        /**
         * The full list of categories.
         */
        val allCategories = safieCategories.objects().map {
            ImageEntry.Category(it.optInt("id"), it.optString("title"), it.optString("icon"))
        }.toMutableList()
        // Added last, so when categories are sorted by their index in this list the fallback comes
        // after every known category.
        allCategories.add(emptyCategory)

        /**
         * The full list of images without any category and no rows.
         */
        val allItems: List<ImageEntry.ImageItem> = data.map { ImageEntry.ImageItem(it) }

        // Rows of three items, grouped by company id, which serves as the category id of the row
        val categoryItems: List<ImageEntry.ImageListRow> = allItems
            .groupBy { it.json.optInt("company_id") }
            .map { (companyId, items) -> items.chunked(3).map { ImageEntry.ImageListRow(companyId, it) } }
            .flatten()

        // Each row goes to the category whose id equals the row's company id. Rows that match none
        // fall under emptyCategory, which the next step removes, so those rows are not shown.
        categories = categoryItems
            .groupBy { allCategories.firstOrNull { cat -> cat.id == it.categoryId } ?: emptyCategory }
            .toSortedMap(compareBy<ImageEntry.Category> { allCategories.indexOf(it) })
        categories = categories.minus(emptyCategory)

        /**
         * Only when there is more than one category, the categories are truncated to two rows
         * and a read more item is injected after each truncated category.
         */
        val injectableReadMores: MutableList<ImageEntry.Category> = mutableListOf()
        // A single category keeps all its rows. With several categories, one with five rows keeps
        // its first two and gets a read more item.
        if (categories.size > 1) {
            categories = categories.mapValues { (category, catData) ->
                if (catData.size > 2) {
                    injectableReadMores.add(category)
                    // Keeps the first two rows: for five rows, dropLast(3) leaves rows one and
                    // two.
                    catData.dropLast(catData.size - 2)
                } else {
                    catData
                }
            }
        }

        val allData = mutableListOf<ImageEntry>()
        categories.forEach { (category, subList) ->
            mutableListOf<ImageEntry>(category).apply {
                addAll(subList)
                if (injectableReadMores.contains(category)) {
                    add(ImageEntry.ReadMore(category))
                }
            }.also { allData.addAll(it) }
        }

        /**
         * Remove the leading category headers, up to the first item that is not a category.
         */
        val noFirstCat = mutableListOf<ImageEntry>()
        // Every category holds at least one row, so only the first header is dropped: [A, r1, B,
        // r2] becomes [r1, B, r2].
        var foundFirstRow = false
        allData.forEach {
            when {
                !foundFirstRow -> {
                    if (it !is ImageEntry.Category) {
                        noFirstCat.add(it)
                        foundFirstRow = true
                    }
                }
                else -> noFirstCat.add(it)
            }
        }
        flatData = noFirstCat
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.page_imagegrid_header, parent, false)
                ImageGridHeaderViewHolder(view)
            }
            1 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.page_imagegrid_list_itemrow, parent, false)
                ImageGridItemRowViewHolder(view).also { it.onItemClickListener = onItemClickListener }
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.page_imagegrid_read_more, parent, false)
                // The entry is looked up at click time through the tag set in onBindViewHolder,
                // because a recycled holder shows different positions. A non read more entry does
                // nothing.
                view.findViewById<Button>(R.id.imagegrid_read_more_text).setOnClickListener {
                    val item = flatData[view.tag as Int] as? ImageEntry.ReadMore
                    onReadMoreClickListener?.invoke(item?.category ?: return@setOnClickListener)
                }
                ImageGridReadMoreViewHolder(view)
            }
            else -> error("Cannot handle view type $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.tag = position
        when (holder) {
            is ImageGridHeaderViewHolder -> {
                val category = flatData[position] as? ImageEntry.Category
                // If the entry is not a category, emptyCategory is bound instead.
                holder.bind(category ?: emptyCategory)
            }
            is ImageGridItemRowViewHolder -> holder.bind(flatData[position] as ImageEntry.ImageListRow)
            is ImageGridReadMoreViewHolder -> holder.bind(flatData[position] as ImageEntry.ReadMore)
        }
    }

    /**
     * Category id 5 gives -5 and its read more item gives -1005. A row uses the id of its first
     * image.
     */
    override fun getItemId(position: Int): Long {
        return when (val data = flatData[position]) {
            is ImageEntry.Category -> -data.id.toLong()
            is ImageEntry.ImageListRow -> data.items.first().json.optLong("id")
            is ImageEntry.ReadMore -> -data.category.id.toLong() - 1_000
        }
    }

    override fun getItemCount(): Int {
        return flatData.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (flatData[position]) {
            is ImageEntry.Category -> 0
            is ImageEntry.ImageListRow -> 1
            is ImageEntry.ReadMore -> 2
        }
    }

    fun getAdapterPosition(category: ImageEntry.Category): Int {
        return flatData.indexOf(category)
    }

    /**
     * Walks back from position to the nearest header. Positions before the first header, which
     * setData removed, resolve to the first category. Out-of-range positions, or having fewer than
     * two categories, give emptyCategory.
     */
    fun findCategory(position: Int): ImageEntry.Category {
        if (!hasCategories() || position < 0 || itemCount <= position) {
            return emptyCategory
        }
        for (i in position downTo 0) {
            val category = flatData[i] as? ImageEntry.Category ?: continue
            return category
        }
        return categories.keys.first()
    }

    /**
     * True only with two or more categories, the same condition setData uses to truncate rows and
     * add read more items.
     */
    fun hasCategories() = categories.size > 1
}
