/*
 * Shows a searchable list of JSON content items that mixes news pages and calendar entries.
 * getItemViewType looks up each item's parent menu in Divisions.currentContent and picks the
 * calendar layout for agenda menus. onCreateViewHolder builds the matching holder and wires a
 * click listener, and onBindViewHolder binds each row by its holder type. Ids come from content_id
 * and are declared stable. Clicks are reported through onItemClickListener with that id and the
 * item.
 */
package com.evririo.projects.page.news

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optLong
import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.JsonSearchHelper
import com.evririo.projects.page.SearchableAdapter
import com.evririo.projects.page.calendar.CalendarViewHolder
import mobile.nl.appstudio.bamsafety.R

open class NewsListAdapter : SearchableAdapter<RecyclerView.ViewHolder, KJsonObject>() {

    /**
     * This listener is called with the clicked item's content_id and its JSON object. Clicks do
     * nothing while it is null.
     */
    var onItemClickListener: ((id: Long, item: KJsonObject) -> Unit)? = null

    init {
        setHasStableIds(true)
        this.searchPredicate = JsonSearchHelper.contentSearchPredicate()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: StickyViewHolder
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.page_news_list_item, parent, false)
                ViewCompat.setElevation(view, 0.0f)
                holder = NewsPageViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.page_calendar_list_item, parent, false)
                holder = CalendarViewHolder(view, true)
            }
            else -> {
                // Only the types 0 and 1 from getItemViewType are supported.
                throw IllegalStateException("Unknown view type $viewType")
            }
        }
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A set oldPosition means the holder is moving in an item animation, so the
                    // click is ignored.
                    val isMoving = holder.oldPosition != RecyclerView.NO_POSITION

                    val position = holder.adapterPosition
                    // This guards against NO_POSITION (-1) for a removed row and against a stale
                    // position beyond the current items.
                    if (!isMoving && position in 0 until itemCount) {
                        onItemClickListener?.invoke(getItemId(position), getItem(position))
                    }
                }
            })

            return holder
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // This adapter shows both news and calendar items
        if (holder is NewsPageViewHolder) {
            holder.bind(getItem(position))
        }

        if (holder is CalendarViewHolder) {
            holder.bind(getItem(position))
        }
    }

    /**
     * Items without a content_id get -1.
     */
    override fun getItemId(position: Int) = getItem(position).optLong("content_id", -1)

    override fun getItemViewType(position: Int): Int {

        // The content id is narrowed to Int for the menu lookup.
        val parentMenuId = Divisions.currentContent.findParentMenuId(getItemId(position).toInt())
        val parentMenu = Divisions.currentContent.findById(parentMenuId)
        val contentType = parentMenu?.optString("content_type")

        // Type 1 (calendar) is used only for the agenda content type. Anything else, including a
        // missing parent menu, gives 0.
        return if (contentType == "system_type_contentsextended_agenda") 1 else 0
    }
}
