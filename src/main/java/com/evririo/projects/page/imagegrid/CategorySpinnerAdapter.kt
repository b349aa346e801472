/*
 * Feeds a spinner from a fixed list of categories. The closed spinner shows the header layout
 * through ImageGridHeaderViewHolder, and the open list shows each category's name as plain text.
 */
package com.evririo.projects.page.imagegrid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import mobile.nl.appstudio.bamsafety.R

internal class CategorySpinnerAdapter(
        private val categories: List<ImageEntry.Category>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new header layout is inflated whenever convertView is null or its tag is not a header
        // holder.
        val holder = convertView?.tag as? ImageGridHeaderViewHolder
                ?: LayoutInflater.from(parent.context).inflate(R.layout.page_imagegrid_header, parent, false).run {
                    ImageGridHeaderViewHolder(this)
                }

        holder.bind(getItem(position))
        return holder.itemView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = getItem(position).name
        return view
    }

    override fun getItem(position: Int): ImageEntry.Category {
        return categories[position]
    }

    override fun getItemId(position: Int): Long {
        // The category id is widened to Long, so id 7 gives 7L.
        return getItem(position).id.toLong()
    }

    override fun getCount(): Int {
        return categories.size
    }
}
