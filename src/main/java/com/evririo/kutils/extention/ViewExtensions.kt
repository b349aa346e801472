/*
 * Small helpers for padding, visibility, fading, layout callbacks, tinting, insets and pager
 * stepping; none of them keeps state of its own.
 */
package com.evririo.kutils.extention

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.viewpager.widget.ViewPager

fun View.updatePadding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom,
                       start: Int? = null, end: Int? = null) {
    // Passing start or end switches to relative padding, where left and right are ignored.
    if (start != null || end != null) setPaddingRelative(start ?: paddingStart, top, end ?: paddingEnd, bottom)
    else setPadding(left, top, right, bottom)
}

fun View.changePadding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) =
    updatePadding(left, top, right, bottom)

fun View.setPadding(padding: Rect) = setPadding(padding.left, padding.top, padding.right, padding.bottom)

fun View.setVisibleIf(condition: Boolean, otherwise: Int = View.GONE) {
    visibility = if (condition) View.VISIBLE else otherwise
}

fun TextView.setGoneIfEmpty() = setVisibleIf(!text.isNullOrEmpty())

fun View.animateVisibility(visibility: Int) {
    // Returns early when the target visibility is already set, so repeated calls do not restart a
    // fade.
    if (this.visibility == visibility) return
    // Cancels any running fade so that its end action cannot overwrite the new visibility.
    animate().cancel()
    if (visibility == View.VISIBLE) {
        alpha = 0f
        this.visibility = View.VISIBLE
        animate().alpha(1f)
    } else {
        // The view keeps its current visibility until the fade to 0 ends.
        animate().alpha(0f).withEndAction { this.visibility = visibility }
    }
}

fun View.doOnLayout(action: (View) -> Unit) {
    // Runs at once when the view is laid out and no layout is pending; otherwise it runs once, on
    // the next layout.
    if (isLaidOut && !isLayoutRequested) return action(this)
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
            v.removeOnLayoutChangeListener(this)
            action(v)
        }
    })
}

fun ViewGroup.getChildren(): List<View> = (0 until childCount).map { getChildAt(it) }

@get:JvmName("childrenOf")
val ViewGroup.children: List<View>
    get() = getChildren()

/**
 * Mutates first so the tint does not reach other drawables that share the same state.
 */
fun Drawable.colorize(color: Int): Drawable = DrawableCompat.wrap(mutate()).also { DrawableCompat.setTint(it, color) }

/**
 * With no side chosen, the insets are returned unchanged; each chosen side is set to 0.
 */
fun WindowInsets.consumeSystemWindowInsets(left: Boolean = false, top: Boolean = false, right: Boolean = false,
                                           bottom: Boolean = false): WindowInsets =
    if (!left && !top && !right && !bottom) this
    else replaceSystemWindowInsets(if (left) 0 else systemWindowInsetLeft, if (top) 0 else systemWindowInsetTop,
        if (right) 0 else systemWindowInsetRight, if (bottom) 0 else systemWindowInsetBottom)

fun WindowInsets.systemWindowInsets(): Rect =
    Rect(systemWindowInsetLeft, systemWindowInsetTop, systemWindowInsetRight, systemWindowInsetBottom)

fun ViewPager.smoothScroll(forward: Boolean) {
    val count = adapter?.count ?: return
    // Clamps to the first and last page, and does nothing without an adapter.
    setCurrentItem((currentItem + if (forward) 1 else -1).coerceIn(0, maxOf(count - 1, 0)), true)
}
