/*
 * Binds one item's JSON to a grid cell. The play button shows only when type is "video", and the
 * fileweb path is loaded asynchronously with the no-image color and no-thumbnail drawable.
 */
package com.evririo.projects.page.imagegrid

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import mobile.nl.appstudio.bamsafety.R.id
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.view.RoundedImageView

import mobile.nl.appstudio.bamsafety.R

internal class ImageGridItemViewHolder(
        view: View
) : RecyclerView.ViewHolder(view) {
    private val imageView = view.findViewById<RoundedImageView>(id.imagegrid_list_image)
    private val playButton = view.findViewById<ImageView>(id.imagegrid_list_playerButton)

    fun bind(obj: KJsonObject) {
        // The ?. calls skip a view whose id is missing from the inflated layout.
        playButton?.setVisibleIf(obj.optString("type") == "video")
        imageView?.setImageAsync(
                obj.optString("fileweb"),
                R.color.division_no_image,
                R.drawable.img_no_thumbnail
        )
    }
}
