/*
 * Binds a news category to a header row. The name goes into the title, and the category icon, if
 * there is one, is loaded with Glide and shown as the title's start compound drawable. iconTarget
 * keeps the current load so that the next bind can cancel it before it starts another.
 */
package com.evririo.projects.page.news

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evririo.projects.data.AppData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import mobile.nl.appstudio.bamsafety.R

class NewsHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val title: TextView = view.findViewById(R.id.news_category_header)
    private var iconTarget: SimpleTarget<Drawable>? = null

    fun bind(item: NewsEntry.Category) {
        title.text = item.name
        // An icon load still pending for the previous category must not land on this one.
        Glide.with(title).clear(iconTarget)

        // An empty icon path removes any drawable left from a previously bound category.
        if (item.icon.isEmpty()) {
            title.setCompoundDrawablesRelative(null, null, null, null)
        } else {
            val iconSize = title.resources.getDimensionPixelSize(R.dimen.news_category_header_icon_size)
            iconTarget = Glide.with(title)
                .load(AppData.getFilePath(item.icon))
                .apply(RequestOptions.downsampleOf(DownsampleStrategy.CENTER_INSIDE))
                .into(object: SimpleTarget<Drawable>(iconSize, iconSize) {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // setCompoundDrawablesRelative draws with the drawable's own bounds, so
                        // the bounds are set to iconSize by iconSize first.
                        resource.setBounds(0, 0, iconSize, iconSize)
                        title.setCompoundDrawablesRelative(resource, null, null, null)
                    }
                })
        }
    }

}
