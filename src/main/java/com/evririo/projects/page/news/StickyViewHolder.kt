package com.evririo.projects.page.news

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list row whose stickyView, when it has one, stays in sight while the row scrolls off the top
 * (see StickyItemDecoration).
 */
abstract class StickyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    open val stickyView: View? = null
}
