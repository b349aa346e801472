/*
 * Binds one news entry, read as a JSON object, to a list row: title, subtitle, thumbnail and a
 * strip of file-type icons. The views are looked up once when the holder is built, and bind runs
 * again each time the row is recycled, so every bind sets each view again from the new entry.
 */
package com.evririo.projects.page.news

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.projects.page.PageFactory
import com.evririo.projects.util.setImageAsync
import mobile.nl.appstudio.bamsafety.R

class NewsPageViewHolder(view: View) : StickyViewHolder(view) {
    private val title: TextView = view.findViewById(R.id.news_list_title)
    private val subtitle: TextView = view.findViewById(R.id.news_list_subtitle)
    private val image: ImageView = view.findViewById(R.id.news_list_image)
    private val icons: LinearLayout = view.findViewById(R.id.news_list_ic_layout)

    fun bind(item: KJsonObject) {
        title.text = item.optString("title")
        subtitle.text = item.optString("subtitle")
        subtitle.setGoneIfEmpty()
        // Shows the placeholder colour while loading, and the no-thumbnail drawable when loading
        // fails or there is no thumbnail.
        image.setImageAsync(item.optString("thumb"), R.color.division_no_image, R.drawable.img_no_thumbnail)
        icons.showFileIcons(item)
    }
}

/**
 * Shows the file-type icons of a content entry (PageFactory.getFileIconList) in this layout.
 */
internal fun LinearLayout.showFileIcons(item: KJsonObject) {
    // Clears the previous entry's icons first, because a recycled row would otherwise add the new
    // icons after the old ones.
    removeAllViews()
    PageFactory.getFileIconList(item).forEach { addView(ImageView(context).apply { setImageResource(it) }) }
}
