/*
 * Backs a category spinner. The closed spinner shows the selected category with the news header
 * layout and NewsHeaderViewHolder, so it has a name and an icon. The open list shows plain names
 * in the platform dropdown row. Item ids are the category ids.
 */
package com.evririo.projects.page.news

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import mobile.nl.appstudio.bamsafety.R

class CategorySpinnerAdapter(
    private val categories: List<NewsEntry.Category>): BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is reused only when its tag already holds a NewsHeaderViewHolder. Otherwise
        // a fresh header row is inflated.
        val holder = when (val tag = convertView?.tag) {
            is NewsHeaderViewHolder -> tag
            else -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.page_news_header, parent, false)
                NewsHeaderViewHolder(view)
            }
        }

        holder.bind(getItem(position))
        return holder.itemView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
        // The dropdown row has only the name and no icon.
        view.findViewById<TextView>(android.R.id.text1).text = getItem(position).name
        return view
    }

    override fun getItem(position: Int): NewsEntry.Category {
        return categories[position]
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    override fun getCount(): Int {
        return categories.size
    }
}
