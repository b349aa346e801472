/*
 * RecyclerView reads this decoration each time it computes item offsets, so a new insetBottom
 * appears only after the list lays out again.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Adds insetBottom (px) below the last item. */
class InsetDecoration : RecyclerView.ItemDecoration() {

    var insetBottom = 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Comparing with state.itemCount gives the space only to the final item; a view without an
        // adapter position gets none.
        if (position != RecyclerView.NO_POSITION && position == state.itemCount - 1) outRect.bottom += insetBottom
    }
}
