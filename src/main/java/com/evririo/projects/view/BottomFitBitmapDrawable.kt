package com.evririo.projects.view

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable

/** Scales the bitmap to the bounds' width and anchors it to the bottom, cropping the top. */
class BottomFitBitmapDrawable(resources: Resources, bitmap: Bitmap) : BitmapDrawable(resources, bitmap) {

    private val drawMatrix = Matrix()

    override fun draw(canvas: Canvas) {
        val bmp = bitmap ?: return
        val scale = bounds.width().toFloat() / bmp.width
        drawMatrix.setScale(scale, scale)
        drawMatrix.postTranslate(bounds.left.toFloat(), bounds.bottom - bmp.height * scale)
        canvas.save()
        canvas.clipRect(bounds)
        canvas.drawBitmap(bmp, drawMatrix, paint)
        canvas.restore()
    }
}
