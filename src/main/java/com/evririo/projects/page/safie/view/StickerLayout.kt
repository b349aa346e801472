/*
 * A ViewGroup of StickerView children that can be picked by touch, dragged with one finger, and
 * moved, rotated and scaled with two. childOrder keeps a z-order separate from the child list:
 * selecting a sticker moves it to the end, and getChildDrawingOrder uses that order both for
 * drawing and for hit-testing. On ACTION_DOWN, onInterceptTouchEvent tests stickers from the top
 * down in each one's untransformed local space, selects the first hit, and stores a copy of the
 * event. onTouchEvent then applies deltas between each event and the stored previous one until UP
 * or CANCEL deselects the sticker. The listener hears about selection changes and every move.
 */
package com.evririo.projects.page.safie.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import java.util.LinkedList
import kotlin.math.atan2
import kotlin.math.hypot

class StickerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ViewGroup(context, attrs, defStyleAttr) {

    interface StickerListener {
        /**
         * Notifies listener that sticker is being moved.
         */
        fun onStickerMoved(layout: StickerLayout, event: MotionEvent, sticker: StickerView)

        /**
         * Notifies listener when sticker dragging state changes.
         */
        fun onStickerDragStateChanged(sticker: StickerView, dragging: Boolean)
    }

    var stickerListener: StickerListener? = null

    /**
     * Only selectSticker and deselectSticker change this; non-null means a sticker gesture is in
     * progress.
     */
    var selectedSticker: StickerView? = null
        private set
    /**
     * Children in drawing order, first at the bottom and last on top. onViewAdded and
     * onViewRemoved keep it in step with the child list.
     */
    private val childOrder = LinkedList<View>()
    private val touchMatrix = Matrix()
    private val touchPoints = FloatArray(2)
    /**
     * A private copy from obtainNoHistory, which must be recycled. It is held from a DOWN that
     * hits a sticker until UP or CANCEL.
     */
    private var previousEvent: MotionEvent? = null

    init {
        // Without this flag the framework would ignore getChildDrawingOrder.
        isChildrenDrawingOrderEnabled = true
    }

    fun addSticker(@DrawableRes resId: Int, target: Rect?): StickerView {
        // The !! throws if the resource cannot be loaded as a drawable.
        val drawable = ContextCompat.getDrawable(context, resId)!!
        return addSticker(drawable, target)
    }

    fun addSticker(drawable: Drawable, target: Rect?): StickerView {
        val sticker = StickerView(context)
        sticker.setImageDrawable(drawable)

        // Add the view to this layout.
        addView(sticker)

        // Target bounds represent the bounds in which the sticker will be placed.
        if (target != null) {
            // A zero spec is UNSPECIFIED, so the measured size is the drawable's intrinsic size.
            // Without a target, the bounds stay all zero and onLayout centers the sticker.
            sticker.measure(0, 0)

            // Fits the sticker inside target while keeping its aspect ratio, with integer math.
            // For example, a 200x100 drawable in a 300x300 target gives fittedHeight 150 and pad
            // 75.
            if (sticker.measuredWidth > sticker.measuredHeight) {
                val fittedHeight = sticker.measuredHeight * target.width() / sticker.measuredWidth
                val pad = (target.height() - fittedHeight) / 2
                sticker.layout(target.left, target.top + pad, target.right, target.bottom - pad)
            } else {
                val fittedWidth = sticker.measuredWidth * target.height() / sticker.measuredHeight
                val pad = (target.width() - fittedWidth) / 2
                sticker.layout(target.left + pad, target.top, target.right - pad, target.bottom)
            }
        }
        return sticker
    }

    fun selectSticker(v: StickerView) {
        // Deselect all stickers and mark selected view as active
        for (i in 0 until childCount) {
            // Children that are not stickers are skipped.
            val sticker = getChildAt(i) as? StickerView
            if (sticker != null) {
                sticker.active = false
            }
        }
        v.active = true

        // Move the view to the end of child order so it gets drawn over other stickers
        childOrder.remove(v)
        childOrder.addLast(v)

        selectedSticker = v
        // The listener is told dragging started as soon as a sticker is selected.
        stickerListener?.onStickerDragStateChanged(v, true)
    }

    fun deselectSticker() {
        val selected = selectedSticker
        if (selected != null) {
            // The listener is notified while the sticker is still active and selected.
            stickerListener?.onStickerDragStateChanged(selected, false)
        }
        selectedSticker?.active = false
        selectedSticker = null
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)

        // The view is inserted at its child index, so a new child starts in the same relative
        // order it was added. If it is not found (-1), it is not tracked.
        val childIndex = indexOfChild(child)
        if (childIndex > -1) {
            childOrder.add(childIndex, child)
        }
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)

        if (child != null) {
            childOrder.remove(child)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The parent size is passed only as a hint; UNSPECIFIED lets each sticker take its
        // intrinsic size.
        val childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED)
        val childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED)

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(childWidthSpec, childHeightSpec)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            // Center all children that have not been laid out yet
            val child = getChildAt(i)
            // All-zero bounds mark a child that was never laid out. Other children keep the
            // position that drags have given them through offsets. For example, a 200x100 child in
            // a 1000x800 layout lands at 400,350.
            if (child.left == 0 && child.top == 0 && child.right == 0 && child.bottom == 0) {
                val w = child.measuredWidth
                val h = child.measuredHeight
                val paddingX = (r - l) / 2 - w / 2
                val paddingY = (b - t) / 2 - h / 2
                child.layout(paddingX, paddingY, paddingX + w, paddingY + h)
            }
        }
    }

    override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        // Draw children in the order kept by childOrder, last one on top.
        val index = indexOfChild(childOrder[i])
        return if (index >= 0) index else 0
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Drawing positions are walked from the top down, so the topmost sticker under the
            // finger wins.
            for (i in childCount - 1 downTo 0) {
                val index = getChildDrawingOrder(childCount, i)
                val sticker = getChildAt(index) as? StickerView ?: continue

                // Map touch point to the view local coordinates
                sticker.matrix.invert(touchMatrix)
                // Makes the point relative to the sticker's on-screen top-left. The inverted view
                // matrix then undoes its rotation and scale about the pivot, so the bounds check
                // below works in unrotated local space.
                touchPoints[0] = ev.x - sticker.x
                touchPoints[1] = ev.y - sticker.y
                touchMatrix.mapPoints(touchPoints)

                if (touchPoints[0] > 0 && touchPoints[0] < sticker.width &&
                        touchPoints[1] > 0 && touchPoints[1] < sticker.height) {
                    // Select sticker
                    selectSticker(sticker)
                    // A copy without history is kept as the base for the first MOVE delta.
                    previousEvent = MotionEvent.obtainNoHistory(ev)
                    // Returning true steals the gesture, so the following events reach
                    // onTouchEvent here.
                    return true
                }
            }
        }
        // A DOWN outside every sticker, and every other action, falls through to the default
        // behavior.
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val selected = selectedSticker
        val previous = previousEvent

        // Acts only on a gesture that began on a sticker.
        if (selected != null && previous != null) {
            var active = true

            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    if (ev.pointerCount > 1 && previous.pointerCount > 1) {
                        // Each pointer's movement since the previous event, compared by pointer
                        // index.
                        val dx0 = ev.getX(0) - previous.getX(0)
                        val dx1 = ev.getX(1) - previous.getX(1)
                        val dy0 = ev.getY(0) - previous.getY(0)
                        val dy1 = ev.getY(1) - previous.getY(1)

                        // Move by the average offset of the first two pointers.
                        val dx = ((dx0 + dx1) / 2f).toInt()
                        val dy = ((dy0 + dy1) / 2f).toInt()
                        // Offsets change the layout bounds directly. onLayout leaves these
                        // non-zero bounds alone, so moves survive relayout.
                        selected.offsetLeftAndRight(dx)
                        selected.offsetTopAndBottom(dy)

                    } else {
                        // Only the matching pointer id is moved, so a finger change at index 0
                        // does not make the sticker jump.
                        if (ev.getPointerId(0) == previous.getPointerId(0)) {
                            val dx = (ev.x - previous.x).toInt()
                            val dy = (ev.y - previous.y).toInt()
                            selected.offsetLeftAndRight(dx)
                            selected.offsetTopAndBottom(dy)
                        }
                    }

                    if (ev.pointerCount > 1 && previous.pointerCount > 1) {
                        // check for angle (rotation)
                        val angle = ev.getAngle() - previous.getAngle()
                        // Adds the change in angle of the line between the two pointers, in
                        // degrees.
                        selected.rotation += angle

                        // check for distance (scale)
                        val distance = previous.getDistance()
                        // The relative change in spread is damped by 0.75. For example, a distance
                        // going from 200 to 220 gives 1 + 0.1 × 0.75 = 1.075.
                        val factor = 1 + (ev.getDistance() - distance) / distance * 0.75f
                        selected.scaleX *= factor
                        selected.scaleY *= factor
                        selected.invalidate()
                    }

                    invalidate()
                    // Reported on every MOVE, including ones that changed nothing.
                    stickerListener?.onStickerMoved(this, ev, selected)
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Ends the gesture, so no previous event is stored below.
                    active = false
                    deselectSticker()
                }
            }

            // Keep track of previous touch history only while gesture is in action.
            previous.recycle()
            // The old copy is recycled before being replaced, so only one stored event is alive at
            // a time.
            previousEvent = if (active) MotionEvent.obtainNoHistory(ev) else null
            // After UP or CANCEL, selectedSticker is null, so the result comes from the default
            // handler.
            return selectedSticker != null || super.onTouchEvent(ev)
        }
        return super.onTouchEvent(ev)
    }

}

/**
 * Returns the angle in degrees of the line between the first two pointers.
 */
fun MotionEvent.getAngle(): Float {
    val y0 = getY(0)
    val x0 = getX(0)
    // Converts radians to degrees as atan2 × 180 / π. Pointers at (0,0) and (10,10) give 45.
    return if (pointerCount < 2) {
        0f
    } else {
        val dx = (getX(1) - x0).toDouble()
        val dy = (getY(1) - y0).toDouble()
        val rad = atan2(dy, dx).toFloat() * 180
        (rad / Math.PI).toFloat()
    }
}

/**
 * Returns the distance between the first two pointers.
 */
fun MotionEvent.getDistance(): Float {
    val y0 = getY(0)
    val x0 = getX(0)
    // Pointers at (0,0) and (3,4) give 5. Fewer than two pointers gives 0.
    return if (pointerCount < 2) 0f else hypot((getX(1) - x0).toDouble(), (getY(1) - y0).toDouble()).toFloat()
}
