/*
 * Models the image grid's entries: a category, a row of items under a category id, and a read-more
 * marker for a category.
 */
package com.evririo.projects.page.imagegrid

import com.evririo.kutils.json.KJsonObject

sealed class ImageEntry {
    data class Category(
            val id: Int,
            val name: String,
            val icon: String
    ) : ImageEntry()

    /**
     * Wraps one item's JSON. It is not itself an entry, so it appears only inside rows.
     */
    data class ImageItem(
            val json: KJsonObject
    )

    data class ImageListRow(
            val categoryId: Int,
            val items: List<ImageItem>
    ) : ImageEntry()

    data class ReadMore(
            val category: Category
    ) : ImageEntry()
}
