/*
 * Draws a row of dots for the pages of a ViewPager. Attaching registers for data, adapter and page
 * changes, and each of these calls update to recompute the count and the current page. update asks
 * for a new layout only when the count changes, then redraws.
 */
package com.evririo.kutils.view.pager

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.extention.dp

/**
 * One dot per page of an attached [ViewPager], the current one drawn opaque.
 */
class PageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val diameter = dp(8)
    private val gap = dp(8)
    private var pager: ViewPager? = null
    private var pageCount = 0
    private var current = 0

    private val observer = object : DataSetObserver() {
        override fun onChanged() = update()
    }

    fun attachToViewPager(viewPager: ViewPager) {
        pager = viewPager
        viewPager.adapter?.registerDataSetObserver(observer)
        // On an adapter swap, the observer moves from the old adapter to the new one.
        viewPager.addOnAdapterChangeListener { _, old, new ->
            old?.unregisterDataSetObserver(observer)
            new?.registerDataSetObserver(observer)
            update()
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = update()
        })
        update()
    }

    private fun update() {
        val adapter = pager?.adapter
        // A looping adapter counts its real pages, not the repeated ones.
        val count = (adapter as? LoopingPagerAdapter)?.realItemCount ?: adapter?.count ?: 0
        val position = pager?.currentItem ?: 0
        // Looping positions are folded back, so with 3 real pages, position 3001 shows dot 1.
        current = (adapter as? LoopingPagerAdapter)?.getRealPosition(position) ?: position
        if (count != pageCount) {
            pageCount = count
            requestLayout()
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each dot is 8dp with 8dp gaps, so 3 pages need 3*8 + 2*8 = 40dp of width.
        val width = if (pageCount == 0) 0 else pageCount * diameter + (pageCount - 1) * gap
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(diameter + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // With one page or none, no dots are drawn, though one dot's width is still measured for a
        // single page.
        if (pageCount <= 1) return
        // Centers the row of dots inside the padded width.
        val start = paddingLeft + (width - paddingLeft - paddingRight - (pageCount * diameter + (pageCount - 1) * gap)) / 2f
        val radius = diameter / 2f
        for (i in 0 until pageCount) {
            // The current dot is opaque white; the others are half-transparent white.
            paint.color = if (i == current) Color.WHITE else Color.argb(0x80, 0xFF, 0xFF, 0xFF)
            canvas.drawCircle(start + i * (diameter + gap) + radius, height / 2f, radius, paint)
        }
    }
}
