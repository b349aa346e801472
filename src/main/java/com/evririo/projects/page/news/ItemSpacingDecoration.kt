/*
 * Spaces the cells of a grid evenly by splitting the pixel gap between the right offset of one
 * cell and the left offset of its neighbour. Every row after the first also gets the full gap
 * above it.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Equal gaps of spacing dp between the cells of a grid. */
class ItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // A layout manager that is not a grid counts as one column, which gives no side offsets
        // and a gap above every item after the first.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val gap = Math.round(spacing * view.resources.displayMetrics.density)
        // The column comes from the position alone, so every item is counted as one span wide.
        val column = position % spanCount
        // For 8dp at density 2 the gap is 16; with 3 columns the left/right offsets are 0/11, 5/6
        // and 10/0, so each inner gap sums to 16.
        outRect.left = column * gap / spanCount
        outRect.right = gap - (column + 1) * gap / spanCount
        if (position >= spanCount) outRect.top = gap
    }
}
