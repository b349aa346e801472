package com.evririo.projects.page.safie.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import mobile.nl.appstudio.bamsafety.R
import kotlin.math.roundToInt

/**
 * Sticker views that can be made active to reveal its outline.
 */
class StickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    /** Active state decides if the sticker outline is drawn. */
    var active = false
        set(value) {
            field = value
            invalidate()
        }

    private val activeOverlay = ContextCompat.getDrawable(context, R.drawable.sticker_selected)!!

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw outline border on top of the view if active.
        if (active) {
            // Bounds match the sticker's scaled size, centred on the view. Width 100 at scaleX 2
            // gives dx -50 and bounds -50..150.
            val dx = (width * -(scaleX - 1f) / 2f).roundToInt()
            val dy = (height * -(scaleY - 1f) / 2f).roundToInt()
            val width = (width * scaleX).roundToInt()
            val height = (height * scaleY).roundToInt()
            activeOverlay.setBounds(dx, dy, width+dx, height+dy)

            // Counter scale if scaled.
            val saved = canvas.save()
            val centerX = canvas.width / 2f
            val centerY = canvas.height / 2f
            // Undoes the view's scale, so the outline drawable is not stretched with the sticker.
            canvas.scale(1f / scaleX, 1f / scaleY, centerX, centerY)

            activeOverlay.draw(canvas)
            canvas.restoreToCount(saved)
        }
    }
}
