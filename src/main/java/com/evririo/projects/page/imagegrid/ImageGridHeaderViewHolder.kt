/*
 * Binds a category to a header view. The name goes into the title, and a non-empty icon path is
 * loaded through Glide from the file that AppData.getFile returns. The loaded icon becomes the
 * title's start compound drawable at a fixed square size. The Glide target is kept between binds
 * so the next bind can cancel it.
 */
package com.evririo.projects.page.imagegrid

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

internal class ImageGridHeaderViewHolder(
        view: View
) : RecyclerView.ViewHolder(view) {
    val title = view.findViewById<TextView>(R.id.imagegrid_category_header)
    private var iconTarget: SimpleTarget<Drawable>? = null

    fun bind(category: ImageEntry.Category) {
        title.text = category.name
        // An icon load still pending for the previous category must not land on this one.
        Glide.with(title).clear(iconTarget)

        // An empty icon removes the drawable, so a recycled header does not keep the previous
        // category's icon.
        if (category.icon.isEmpty())
            title.setCompoundDrawablesRelative(null, null, null, null)
        else {
            val iconSize = title.resources.getDimensionPixelSize(R.dimen.imagegrid_category_header_icon_size)

            // CENTER_INSIDE downsampling fits the whole icon within iconSize by iconSize.
            iconTarget = Glide.with(title)
                    .load(AppData.getFile(category.icon))
                    .apply(RequestOptions.downsampleOf(DownsampleStrategy.CENTER_INSIDE))
                    .into(
                            object : SimpleTarget<Drawable>(iconSize, iconSize) {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    // Compound drawables are drawn at their own bounds, so the
                                    // bounds are set to the square size before the icon is
                                    // attached.
                                    resource.setBounds(0, 0, iconSize, iconSize)
                                    title.setCompoundDrawablesRelative(resource, null, null, null)
                                }
                            }
                    )
        }
    }
}
