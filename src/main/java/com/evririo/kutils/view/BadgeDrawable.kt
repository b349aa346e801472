/*
 * Draws a badge: a circle in the background color that fits inside the drawable's bounds, with the
 * text drawn centered over it in the text color. A single paint is used for both, so draw sets its
 * color before each shape and sets the text size before measuring. The text bounds are measured
 * into a reused rect on every draw.
 */
package com.evririo.kutils.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable

import com.evririo.kutils.extention.dp
import kotlin.math.min

class BadgeDrawable(text:String,private var backgroundColor: Int = Color.RED,private var textColor:Int = Color.WHITE,private var textSize: Float = dp(12f)): Drawable() {
var text = text
    /**
     * The setter is renamed on the JVM so it does not clash with setText(String) below, which also
     * invalidates the drawable so the new text is redrawn.
     */
    @JvmName("assignText") set
fun setText(text: String) {
    this.text = text
    invalidateSelf()
}
fun setBackgroundColor(color:Int){
    this.backgroundColor = color
}
    override fun draw(canvas: Canvas) {
        // The circle fits the shorter side, so 40×30 bounds give a radius of 15.
        val radius = min(bounds.width(), bounds.height()) / 2f
        paint.color = backgroundColor
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
        paint.color = textColor
        paint.textSize = textSize
        paint.getTextBounds(text, 0, text.length, textBounds)

        val textHeight = textBounds.height()
        val textWidth = paint.measureText(text)

        // Center the text horizontally and vertically inside the circle
        val x = bounds.exactCenterX() - textWidth / 2
        // The baseline sits half the glyph height below the center, so a center of 20 and a height
        // of 10 give a baseline of 25.
        val y = bounds.exactCenterY() + textHeight / 2f
        canvas.drawText(text, x, y, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        typeface = Typeface.DEFAULT_BOLD
    }

    private val textBounds = Rect()

}
