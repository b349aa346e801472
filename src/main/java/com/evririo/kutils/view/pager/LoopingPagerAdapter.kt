package com.evririo.kutils.view.pager

import androidx.viewpager.widget.PagerAdapter

/**
 * Repeats [realItemCount] pages many times over, so the pager can scroll on in both directions.
 */
abstract class LoopingPagerAdapter : PagerAdapter() {

    var realItemCount = 0

    override fun getCount() = if (realItemCount <= 1) realItemCount else realItemCount * LOOPS

    /** A position in the middle of the loops that shows the first real page. */
    val startPosition: Int
        get() = if (realItemCount <= 1) 0 else realItemCount * (LOOPS / 2)

    fun getRealPosition(position: Int) = if (realItemCount == 0) 0 else position % realItemCount

    private companion object {
        const val LOOPS = 1000
    }
}
