/*
 * Draws divider lines over the news list after its rows are drawn, using each row's decorated
 * bounds including margins. The row's holder type picks the edge. A header gets a full-width line
 * at its bottom, and a read-more row gets one at its top. A news page row gets an inset line at
 * its top, but only when the row before it is also a news page.
 */
package com.evririo.projects.page.news

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.extention.dp

class NewsDividerDecoration(
    @ColorInt private val color: Int,
    private val width: Float
): RecyclerView.ItemDecoration() {

    private val dividerPaint = Paint().apply {
        style = Paint.Style.FILL
        color = this@NewsDividerDecoration.color
        // drawLine uses the stroke width, so width sets the line thickness.
        strokeWidth = width
    }
    private val bounds = Rect()

    override fun onDrawOver(
            c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(child)
            parent.getDecoratedBoundsWithMargins(child, bounds)

            // The row at adapter position 0 never gets a divider.
            if (holder.adapterPosition != 0) {
                when (holder) {
                    is NewsHeaderViewHolder -> drawDivider(c, bounds.bottom, false)
                    is NewsReadMoreViewHolder -> drawDivider(c, bounds.top, false)
                    is NewsPageViewHolder -> {
                        // Only draw top divider between two NewsPageViewHolders. Do not draw
                        // when the one of the two is not a NewsPageViewHolder (e.g. at the
                        // beginning of the list).
                        val above = parent.findViewHolderForAdapterPosition(
                                holder.adapterPosition - 1)
                        // findViewHolderForAdapterPosition returns null when the previous row is
                        // not laid out, and then no line is drawn.
                        if (above is NewsPageViewHolder) {
                            drawDivider(c, bounds.top, true)
                        }
                    }
                }
            }
        }
    }

    private fun drawDivider(canvas: Canvas, top: Int, shrink: Boolean) {
        // shrink insets both ends by dp(16f). Unshrunk lines span the full canvas width.
        val inset = if (shrink) dp(16f) else 0f
        val left = 0f + inset
        val right = canvas.width - inset
        canvas.drawLine(left, top.toFloat(), right, top.toFloat(), dividerPaint)
    }
}
