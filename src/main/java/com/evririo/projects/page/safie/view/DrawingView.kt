/*
 * Lets the user paint an alpha mask by touch and draws a source bitmap only where that mask has
 * coverage. Touch points are mapped from view coordinates into a half-resolution ALPHA_8 mask
 * through the inverse of maskMatrix. Each point is stamped with a soft radial circle that either
 * adds coverage or cuts it away, depending on mode. On draw the mask is scaled up to fill the
 * view, then the source is drawn center-cropped over it with SRC_IN. onSizeChanged must run before
 * resetMask, touches or onDraw, because it creates the mask bitmap and canvas.
 */
package com.evririo.projects.page.safie.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.evririo.kutils.extention.withAlpha
import kotlin.math.max

/**
 * Simple view that allows user to paint a mask through which a source bitmap is shown.
 */
class DrawingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    enum class Mode {
        ADD, CLEAR
    }

    /** Source bitmap. */
    var source: Bitmap? = null
        set(value) {
            field = value
            // Only marks the center-crop matrix stale; onDraw recomputes it on the next frame.
            srcInvalid = true
        }

    var radiusDp = 32f
        set(value) {
            field = value
            // The circle size is baked into the RadialGradient, so the shader has to be rebuilt.
            updatePaint()
        }

    var mode = Mode.ADD
        set(value) {
            field = value
            updatePaint()
        }

    /**
     * Pixel value of radiusDp; for example, 32dp at density 2 gives 64px.
     */
    val radius: Float
        get() = radiusDp * resources.displayMetrics.density

    private val pointPaint = Paint()
    private val srcPaint = Paint()
    /**
     * Both lateinit mask fields are created in onSizeChanged; using them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var maskCanvas: Canvas
    private lateinit var maskBitmap: Bitmap

    /**
     * Maps mask pixels to view pixels; pointMatrix holds its inverse for mapping touches into the
     * mask; sourceMatrix center-crops the source.
     */
    private val maskMatrix = Matrix()
    private val pointMatrix = Matrix()
    private val sourceMatrix = Matrix()

    // Vectors.
    private val points = FloatArray(2)
    /**
     * Last touch in view coordinates, used to skip repeated stamps; points receives the same point
     * mapped into mask space.
     */
    private val lastPoints = FloatArray(2)

    // Flag to update source matrix.
    private var srcInvalid = false

    init {
        pointPaint.style = Paint.Style.FILL
        // SRC_IN keeps source pixels only where the mask already drawn on the layer has alpha,
        // weighted by that alpha.
        srcPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        updatePaint()

        // Software layer so the xfermodes are applied against the mask.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Reset the mask to the initial state
     */
    fun resetMask() {
        // Clears the whole mask before the left half is refilled.
        maskBitmap.eraseColor(Color.TRANSPARENT)

        // Fill the left half of the mask.
        val fillPaint = Paint()
        fillPaint.color = Color.WHITE
        fillPaint.style = Paint.Style.FILL
        // For a 1080px-wide view the mask is 540 wide, so this fills mask x 0..270, which is the
        // left half of the view.
        maskCanvas.drawRect(0f, 0f, maskCanvas.width / 2f, maskCanvas.height.toFloat(), fillPaint)

        invalidate()
    }

    private fun updatePaint() {
        // The gradient is centered at the origin, which is why drawCircle translates the canvas to
        // the touch point. It fades from opaque white to transparent at radius / 2.
        pointPaint.shader = RadialGradient(
                0f, 0f, radius / 2,
                intArrayOf(Color.WHITE, Color.WHITE.withAlpha(0f)),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
        )
        // LIGHTEN keeps the larger alpha, so overlapping strokes never reduce coverage. DST_OUT
        // removes mask alpha in proportion to the stamp's alpha.
        val blendMode = if (mode == Mode.ADD) PorterDuff.Mode.LIGHTEN else PorterDuff.Mode.DST_OUT
        pointPaint.xfermode = PorterDuffXfermode(blendMode)
    }

    private fun updateSourceMatrix() {
        // The flag is cleared even when source is null, so a missing source does not retry on
        // every frame.
        srcInvalid = false

        val src = source ?: return

        // The larger ratio covers the view. For example, a 1080x1920 view with a 1000x1000 source
        // gives scale 1.92, scaled width 1920, x offset -420 and y offset 0.
        val scale = max(width / src.width.toFloat(), height / src.height.toFloat())
        sourceMatrix.setScale(scale, scale)
        sourceMatrix.postTranslate(
                (width - src.width * scale) / 2,
                (height - src.height * scale) / 2
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Half resolution is used to cut memory and per-stamp fill cost.
        maskBitmap = Bitmap.createBitmap(w / 2, h / 2, Bitmap.Config.ALPHA_8)
        maskCanvas = Canvas(maskBitmap)

        // Scale mask bitmap to the size of this view.
        val scale = max(w / maskCanvas.width.toFloat(), h / maskCanvas.height.toFloat())
        // Even view sizes give a scale of exactly 2 with zero offset. Odd sizes give a slightly
        // larger scale plus a small centering offset.
        maskMatrix.setScale(scale, scale, 0f, 0f)
        maskMatrix.postTranslate(
                (w - maskCanvas.width * scale) / 2,
                (h - maskCanvas.height * scale) / 2
        )
        // Touch coordinates go through this inverse in drawCircle.
        maskMatrix.invert(pointMatrix)
        // The view size changed, so the source crop must be recomputed.
        srcInvalid = true

        // The new bitmap starts empty; resetMask fills its left half.
        resetMask()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Historical samples batched into one MOVE are stamped too, so fast strokes stay
        // continuous. Every action, including DOWN and UP, stamps.
        for (i in 0 until event.historySize) {
            drawCircle(event.getHistoricalX(i), event.getHistoricalY(i))
        }
        drawCircle(event.x, event.y)
        invalidate()
        // Consuming every event keeps the MOVE events arriving for the rest of the gesture.
        return true
    }

    private fun drawCircle(x: Float, y: Float) {
        // Reduce computation time by drawing only if outside current point
        if (lastPoints[0].toInt() == x.toInt() && lastPoints[1].toInt() == y.toInt()) return

        // The duplicate check above compares whole pixels only.
        lastPoints[0] = x; lastPoints[1] = y
        pointMatrix.mapPoints(points, lastPoints)
        // The translate is undone right after the stamp, so maskCanvas stays untransformed for the
        // next point.
        maskCanvas.translate(points[0], points[1])
        maskCanvas.drawCircle(0f, 0f, radius / 2f, pointPaint)
        maskCanvas.translate(-points[0], -points[1])
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (srcInvalid) {
            updateSourceMatrix()
        }
        // The mask is drawn first with no paint, so it serves as the destination for the source's
        // SRC_IN.
        canvas.drawBitmap(maskBitmap, maskMatrix, null)
        source?.let { canvas.drawBitmap(it, sourceMatrix, srcPaint) }
    }

}
