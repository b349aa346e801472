/*
 * Shows a read more item's label by filling the category name into a formatted string resource. If
 * the label view is absent, binding does nothing.
 */
package com.evririo.projects.page.imagegrid

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mobile.nl.appstudio.bamsafety.R

class ImageGridReadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val text: TextView? = view.findViewById(R.id.imagegrid_read_more_text)

    fun bind(obj: ImageEntry.ReadMore) {
        text?.text = itemView.resources.getString(R.string.imagegrid_read_more_text, obj.category.name)
    }
}
