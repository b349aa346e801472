/*
 * A horizontal SeekBar turned on its side. Measure and size callbacks swap width and height,
 * drawing rotates the canvas, and touches are mapped from y to progress here. The super class's
 * touch handling is bypassed, so the listener is kept here to send start and stop tracking.
 */
package com.evririo.projects.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/** A SeekBar drawn and dragged vertically, maximum at the top. */
class VerticalSeekBar(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs) {

    private var changeListener: OnSeekBarChangeListener? = null

    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        changeListener = l
        super.setOnSeekBarChangeListener(l)
    }

    /**
     * The super class lays out its track and thumb as if the view were h wide and w high.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = super.onSizeChanged(h, w, oldh, oldw)

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(c: Canvas) {
        c.rotate(-90f)
        // After the -90° turn the track runs upward; shifting by the height brings it back into
        // view.
        c.translate(-height.toFloat(), 0f)
        super.onDraw(c)
    }

    /** Sets the progress, notifying the listener, and moves the thumb to it. */
    fun setProgressAndThumb(progress: Int) {
        setProgress(progress)
        // Runs the swapping size handler again, so the super class repositions the thumb for the
        // new progress.
        onSizeChanged(width, height, 0, 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                changeListener?.onStartTrackingTouch(this)
                setProgressAndThumb(progressAt(event.y))
            }
            MotionEvent.ACTION_MOVE -> setProgressAndThumb(progressAt(event.y))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                setProgressAndThumb(progressAt(event.y))
                changeListener?.onStopTrackingTouch(this)
            }
        }
        return true
    }

    /**
     * With max 100 and height 200, y = 50 gives 100 - 100 × 50 / 200 = 75. Touches above or below
     * the bar clamp to max or 0, and a zero height counts as 1.
     */
    private fun progressAt(y: Float) = (max - max * y / height.coerceAtLeast(1)).toInt().coerceIn(0, max)
}
