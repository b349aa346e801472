/*
 * Shows up to three image items side by side in one row. The constructor inflates three cells once
 * and wires each image's click to the item at that cell's index in the list from the latest bind.
 * bind shows or hides each cell, toggles the play button for video items and loads each thumbnail.
 */
package com.evririo.projects.page.imagegrid

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.extention.getChildren
import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optLong
import com.evririo.kutils.json.optString
import mobile.nl.appstudio.bamsafety.R.id
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.view.RoundedImageView

import mobile.nl.appstudio.bamsafety.R

internal class ImageGridItemRowViewHolder(
        view: View
) : RecyclerView.ViewHolder(view) {
    private val rowView = view.findViewById<LinearLayout>(id.imagegrid_category_itemRow)
    /**
     * The click handlers read this list, so bind must assign it before any cell can be clicked.
     */
    private lateinit var itemList: List<ImageEntry.ImageItem>

    var onItemClickListener: ((pageId: Long, listItem: KJsonObject) -> Unit)? = null

    init {
        // There are exactly three cells, so a row with five items shows only the first three.
        repeat(3) { index ->
            val cell = LayoutInflater.from(rowView.context).inflate(R.layout.page_imagegrid_list_item, rowView, false)
            cell.findViewById<RoundedImageView>(id.imagegrid_list_image).setOnClickListener {
                val item = itemList[index]
                // content_id becomes the page id, or -1 when the field is absent.
                onItemClickListener?.invoke(optLong(item.json, "content_id", -1), item.json)
            }

            rowView.addView(cell)
        }
    }

    fun bind(row: ImageEntry.ImageListRow) {
        itemList = row.items

        rowView.getChildren().forEach {
            val index = rowView.indexOfChild(it)
            val item = row.items.getOrNull(index)

            // INVISIBLE rather than GONE keeps an empty cell's space in the row, so a two-item row
            // leaves the third slot blank.
            it.visibility = if (item == null) View.INVISIBLE else View.VISIBLE
            // Empty cells get -1. With equal data-class items, the tag is the first matching
            // index.
            it.tag = row.items.indexOf(item)

            // modify page list item
            it.findViewById<ImageView>(id.imagegrid_list_playerButton).setVisibleIf(item?.json?.optString("type") == "video")
            // Empty cells still make this call, with an empty path, so each cell's image is
            // requested anew on every bind.
            it.findViewById<RoundedImageView>(id.imagegrid_list_image).setImageAsync(
                    item?.json?.optString("fileweb") ?: "",
                    R.color.division_no_image,
                    R.drawable.img_no_thumbnail
            )
        }

    }
}
