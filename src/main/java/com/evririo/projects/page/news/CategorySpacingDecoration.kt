/*
 * Adds a fixed top gap above rows whose holder class is listed in spaceBefore, which separates
 * news categories.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import mobile.nl.appstudio.bamsafety.R

class CategorySpacingDecoration(
    private vararg val spaceBefore: Class<out RecyclerView.ViewHolder>
): RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
            outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State) {
        outRect.set(0, 0, 0, 0)
        val item = parent.getChildViewHolder(view) ?: return

        // Only the exact class matches, not subclasses. Position 0 and NO_POSITION (-1) get no
        // gap.
        if (item.javaClass in spaceBefore && item.adapterPosition > 0) {
            outRect.top = parent.resources.getDimensionPixelOffset(R.dimen.news_category_spacing)
        }
    }
}
