package com.evririo.projects.page.news

import android.content.Context
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the stickyView of a StickyViewHolder below the top edge of the list until its row has
 * nearly scrolled away.
 */
class StickyItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val sticky = (parent.getChildViewHolder(child) as? StickyViewHolder)?.stickyView ?: continue
            val maxShift = (child.height - sticky.bottom).coerceAtLeast(0)
            sticky.translationY = (parent.paddingTop - child.top).coerceIn(0, maxShift).toFloat()
        }
    }
}
