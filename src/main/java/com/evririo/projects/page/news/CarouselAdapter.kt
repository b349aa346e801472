/*
 * Supplies looping carousel pages that show gallery images in CropImageViews, and recycles those
 * views through a small pool. instantiateItem maps the pager position onto the data list, reuses a
 * pooled view or creates one, starts the async image load and adds the view to the container.
 * destroyItem removes the view, cancels its Glide request and returns it to the pool.
 */
package com.evririo.projects.page.news

import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pools
import com.evririo.kutils.view.pager.LoopingPagerAdapter
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.view.CropImageView
import com.evririo.projects.view.gallery.GalleryItem
import com.bumptech.glide.Glide

class CarouselAdapter(
    private val data: List<GalleryItem>) : LoopingPagerAdapter() {

    init {
        realItemCount = data.size
    }

    private val viewPool: Pools.SimplePool<CropImageView> = Pools.SimplePool(5)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Wraps the pager position onto the list. With 3 items, position 7 shows data[1].
        val item = data[position % realItemCount]

        // Reuse a pooled view when available, otherwise create a new one
        val cropImageView = viewPool.acquire()?.apply {
            setImageDrawable(null)
        } ?: CropImageView(container.context)

        cropImageView.setImageAsync(item.file)
        cropImageView.setOffset(0.0f, 0.0f)
        container.addView(cropImageView)
        return cropImageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val view = item as View
        container.removeView(view)

        if (item is CropImageView) {
            // Cancels any pending load so that a late image cannot land on this view after it is
            // reused.
            Glide.with(view).clear(view)
            try {
                // The pool holds at most 5 views. Releasing a view that is already pooled throws,
                // and that case is ignored.
                viewPool.release(item)
            } catch (e: IllegalStateException) {
                // This cropImageView is already in the pool.
            }
        }
    }

    override fun isViewFromObject(view: View, obj: Any) = view == obj
}
