/*
 * Shows and hides a bar by sliding it along Y past the edge it is laid out against. Its gravity is
 * read from its layout params on every layout. setOpen moves the bar and restarts the auto-hide
 * timer, which posts a runnable that closes the bar after the timeout. Touches pause the timer: a
 * down cancels it, and an up or cancel restarts it if one was running.
 */
package com.evririo.pdf

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout

class PdfBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var isOpen: Boolean = true
        private set

    var autoHideTimeout: Long = 0

    private val hideRunnable = object : Runnable {
        override fun run() {
            setOpen(false, true)
        }
    }

    /**
     * True while a hide is scheduled, so a finished touch restarts only a timer that setOpen
     * started.
     */
    private var hidePending: Boolean = false
    var openGravity = Gravity.TOP

    fun setOpen(value: Boolean, animated: Boolean = true) {
        // A bar at the bottom (whatever its horizontal gravity) slides down; any other slides up by
        // the full height, e.g. 48 px becomes -48.
        val targetY = if (value) 0f else findHideOffset().toFloat()
        if (animated) {
            animate().withLayer().translationY(targetY)
        } else {
            translationY = targetY
        }
        isOpen = value

        // Any earlier timer is dropped first, so repeated calls never stack hides; while the view
        // is detached the handler is null, and then no timer is posted.
        handler?.removeCallbacks(hideRunnable)

        hidePending = false
        if (value && autoHideTimeout > 0) {
            handler?.postDelayed(hideRunnable, autoHideTimeout)
            hidePending = true
        }
    }

    // Slide out past the edge the bar is anchored to
    private fun findHideOffset(): Int = if (openGravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) height else -height

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Only frame and linear params supply gravity here; with any other kind, openGravity keeps
        // its last value, which starts as TOP.
        val layoutParams = layoutParams
        when (layoutParams) {
            is FrameLayout.LayoutParams -> {
                openGravity = layoutParams.gravity
            }

            is LinearLayout.LayoutParams -> {
                openGravity = layoutParams.gravity
            }
        }
    }

    // Auto-hide is suspended while the bar is being touched
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(hideRunnable)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (hidePending && autoHideTimeout > 0) {
                    handler.postDelayed(hideRunnable, autoHideTimeout)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
