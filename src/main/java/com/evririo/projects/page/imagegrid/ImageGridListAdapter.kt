/*
 * Lists JSON image items in a RecyclerView that can be searched, each through
 * ImageGridItemViewHolder at full width. Each object's id field supplies the adapter's stable ids.
 * A click reports that id and the item to onItemClickListener.
 */
package com.evririo.projects.page.imagegrid

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optLong
import com.evririo.projects.page.JsonSearchHelper
import com.evririo.projects.page.SearchableAdapter

import mobile.nl.appstudio.bamsafety.R

internal open class ImageGridListAdapter : SearchableAdapter<ImageGridItemViewHolder, KJsonObject>() {
    var onItemClickListener: ((pageId: Long, listItem: KJsonObject) -> Unit)? = null

    init {
        setHasStableIds(true)
        searchPredicate = JsonSearchHelper.safieSearchPredicate()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageGridItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.page_imagegrid_list_item, parent, false)
        val holder = ImageGridItemViewHolder(view)
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.setOnClickListener {
            // Clicks are dropped while the holder is being moved, which is when oldPosition is
            // set. They are also dropped when the adapter position is outside the items, such as
            // NO_POSITION (-1) after a removal.
            val notMoved = holder.oldPosition == RecyclerView.NO_POSITION
            val position = holder.adapterPosition
            if (notMoved && position in 0 until itemCount)
                onItemClickListener?.invoke(getItemId(position), getItem(position))
        }
        return holder
    }

    override fun onBindViewHolder(holder: ImageGridItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Items without an id field get -1.
     */
    override fun getItemId(position: Int) = optLong(getItem(position), "id", -1)
}
