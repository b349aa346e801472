/*
 * Pages on a self-reposting Runnable: each tick advances one page, wrapping to the first, unless a
 * scroll is under way, then schedules the next tick. An interval of zero means stopped.
 */
package com.evririo.projects.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** A ViewPager that moves to the next page every interval while auto paging runs; dragging pauses it. */
class CarouselPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var interval = 0L

    private val pageRunnable = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            // With 3 pages, item 2 moves to (2 + 1) % 3 = 0. A pager with one page or none is
            // never moved, but the ticking goes on.
            if (count > 1 && scrollState == SCROLL_STATE_IDLE) currentItem = (currentItem + 1) % count
            postDelayed(this, interval)
        }
    }

    private var scrollState = SCROLL_STATE_IDLE

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                scrollState = state
                if (state == SCROLL_STATE_DRAGGING && interval > 0) {
                    removeCallbacks(pageRunnable)
                    // A drag restarts the wait, so the next move comes a full interval after the
                    // drag starts.
                    postDelayed(pageRunnable, interval)
                }
            }
        })
    }

    fun startAutoPaging(interval: Long) {
        this.interval = interval
        removeCallbacks(pageRunnable)
        postDelayed(pageRunnable, interval)
    }

    fun stopAutoPaging() {
        interval = 0L
        removeCallbacks(pageRunnable)
    }

    override fun onDetachedFromWindow() {
        // Reattaching does not resume paging; startAutoPaging has to be called again.
        removeCallbacks(pageRunnable)
        super.onDetachedFromWindow()
    }
}
