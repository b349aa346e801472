/*
 * Binds the row that offers more news of one category, putting that category's name into a
 * localized string.
 */
package com.evririo.projects.page.news

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobile.nl.appstudio.bamsafety.R

class NewsReadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val text: TextView = view.findViewById(R.id.news_read_more_text)

    fun bind(item: NewsEntry.ReadMore) {
        text.text = itemView.resources.getString(R.string.news_read_more_text, item.category.name)
    }
}
