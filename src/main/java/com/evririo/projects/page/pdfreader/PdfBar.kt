/*
 * A bar that slides in and out along its vertical axis and can hide itself after a delay while no
 * one is touching it. setOpen either animates translationY to zero or past the edge chosen by
 * openGravity, or snaps visibility at once. onLayout keeps openGravity in step with the parent's
 * layout gravity, and dispatchTouchEvent pauses the hide timer during a touch. setOpen and the
 * touch handling share one hide timer through hideRunnable and hidePending.
 */
package com.evririo.projects.page.pdfreader

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import mobile.nl.appstudio.bamsafety.R

class PdfBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var isOpen = true
        private set
    /**
     * Delay in milliseconds before the bar hides itself after opening; zero or less turns
     * auto-hide off.
     */
    var autoHideTimeout = 0L
    /**
     * Set only while a hide is armed, so a touch release restarts the timer only in that case.
     */
    private var hidePending = false
    private val hideRunnable = Runnable { setOpen(false) }
    var openGravity: Int = Gravity.TOP

    fun setOpen(opened: Boolean, animate: Boolean = true) {
        if(animate) {
            findViewById<PdfBar>(R.id.pdf_top_bar)?.layoutTransition = LayoutTransition()

            visibility = VISIBLE
            // An animated close keeps the view VISIBLE and only moves it off the edge, e.g. a
            // height of 120 at top gravity gives -120.
            animate().translationY(if(opened) 0f else findHideOffset().toFloat())

        }else{
            findViewById<PdfBar>(R.id.pdf_top_bar)?.layoutTransition = null
            translationY = 0f
            visibility = if(opened) VISIBLE else GONE

        }

        isOpen = opened

        // Any earlier timer is dropped, so each open starts a fresh countdown.
        handler?.removeCallbacks(hideRunnable)
        hidePending = false
        if(opened && autoHideTimeout > 0) {
            handler?.postDelayed(hideRunnable, autoHideTimeout)
            hidePending = true
        }
    }

    private fun findHideOffset(): Int {
        return when(openGravity and Gravity.VERTICAL_GRAVITY_MASK) {
            // A bar anchored to the bottom slides down by its own height, and any other vertical
            // gravity slides it up.
            Gravity.BOTTOM -> height
            else -> -height
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val lp = layoutParams
        // The gravity is read again after each layout, so the hide direction follows where the
        // parent places the bar.
        if(lp is FrameLayout.LayoutParams) openGravity = lp.gravity
        else if(lp is LayoutParams) openGravity = lp.gravity
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {

        when(event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A finger going down cancels the pending hide, so the bar does not vanish
                // mid-touch.
                handler.removeCallbacks(hideRunnable)
            }
            MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL -> {
                if(hidePending && autoHideTimeout > 0) {
                    handler.postDelayed(hideRunnable, autoHideTimeout)
                }
            }
        }

        return super.dispatchTouchEvent(event)
    }
}
