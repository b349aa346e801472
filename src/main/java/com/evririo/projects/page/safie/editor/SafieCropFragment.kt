/*
 * Lets the user drag and pinch-zoom two stacked images, one at a time, and then turns each into a
 * bitmap for the next page. The pictures come from the activity-scoped SafieViewModel. The select
 * buttons choose which ImageView the shared touch listener edits by copying that view's image
 * matrix into currentMatrix. Each move event changes currentMatrix by its difference from the
 * stored previous event, clamps it so the bitmap covers its view, and assigns it back. Continue
 * renders both views, stores the results in the view model and opens SafieEditFragment.
 */
package com.evririo.projects.page.safie.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProviders

import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.updatePadding
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageNoTransition
import com.evririo.projects.page.safie.SafieViewModel
import com.evririo.projects.page.safie.view.getDistance
import com.evririo.projects.view.ClipableImageView

import kotlin.math.max

import mobile.nl.appstudio.bamsafety.R

class SafieCropFragment : BasePage() {

    /**
     * Assigned in onAttach, before onViewCreated reads the pictures from it.
     */
    private lateinit var viewModel: SafieViewModel

    /**
     * Working copy of the selected view's image matrix; each gesture step edits it and then
     * assigns it to the view.
     */
    private var currentMatrix: Matrix = Matrix()
    /**
     * Copy of the last handled event, recycled when the next event arrives; null means the next
     * event only starts a gesture.
     */
    private var previousEvent: MotionEvent? = null
    /**
     * Reads currentMatrix, which stays the same object because selectView uses set() rather than
     * replacing it.
     */
    private val matrixValues = MatrixValues(currentMatrix)
    private var selectedView: ImageView? = null
    /**
     * Reused on every pinch step, so finding the focus point allocates nothing.
     */
    private val focus = PointF()

    /**
     * Cached copy of a matrix's nine entries. The getters read the cache, so update() must run
     * after the matrix changes before their values match it.
     */
    class MatrixValues(private val matrix: Matrix) {

        private val values = FloatArray(9)

        val translateX: Float
            get() = values[Matrix.MTRANS_X]

        val translateY: Float
            get() = values[Matrix.MTRANS_Y]

        val scaleX: Float
            get() = values[Matrix.MSCALE_X]

        val scaleY: Float
            get() = values[Matrix.MSCALE_Y]


        fun update() {
            matrix.getValues(values)
        }

    }


    override var hideToolbar: Boolean = true
    override var hideBottomBar: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_crop_safies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cropLayout = requireView().findViewById<FrameLayout>(R.id.crop_image_layout)
        cropLayout.setOnTouchListener(layoutTouchListener)

        // Only the left half of the first image is shown
        val clippedImage = requireView().findViewById<ClipableImageView>(R.id.crop_imgview_1)
        // Before layout the width and height are zero, so the clip waits for the first layout pass
        // and removes its listener so that it runs only once.
        if (ViewCompat.isLaidOut(clippedImage)) {
            clippedImage.setClipBounds(Rect(0,0, clippedImage.width/2, clippedImage.height))
        } else {
            clippedImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    clippedImage.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    clippedImage.setClipBounds(Rect(0,0, clippedImage.width/2, clippedImage.height))
                }
            })
        }

        val imageView1 = requireView().findViewById<AppCompatImageView>(R.id.crop_imgview_1)
        imageView1.setImageBitmap(viewModel.picture1)


        val imageView2 = requireView().findViewById<ImageView>(R.id.crop_imgview_2)
        imageView2.setImageBitmap(viewModel.picture2)

        // Posted, so the first image is selected after the click listeners below are set and after
        // layout, when the view's image matrix reflects its size.
        requireView().findViewById<ClipableImageView>(R.id.crop_imgview_1).post{
            requireView().findViewById<ImageButton>(R.id.crop_select_1).performClick()
        }

        requireView().findViewById<ImageButton>(R.id.crop_select_1).setOnClickListener{

            selectView(requireView().findViewById<ClipableImageView>(R.id.crop_imgview_1))

            // Marks only the pressed select button as active.
            it.isActivated = true
            requireView().findViewById<ImageButton>(R.id.crop_select_2).isActivated = false
        }

        requireView().findViewById<ImageButton>(R.id.crop_select_2).setOnClickListener{

            selectView(requireView().findViewById<ImageView>(R.id.crop_imgview_2))

            it.isActivated = true
            requireView().findViewById<ImageButton>(R.id.crop_select_1).isActivated = false
        }

        requireView().findViewById<ImageButton>(R.id.safie_back_btn).setOnClickListener {
            baseActivity?.popBackStack()
        }
        requireView().findViewById<Button>(R.id.safie_continue_btn).setOnClickListener {

            // Each view is drawn at its current size through its matrix, so the cropped results
            // replace the original pictures in the view model.
            viewModel.picture1 = drawView(requireView().findViewById<ClipableImageView>(R.id.crop_imgview_1))
            viewModel.picture2 = drawView(requireView().findViewById<ImageView>(R.id.crop_imgview_2))

            baseActivity?.showPage( SafieEditFragment() )
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Scoped to the activity, so pages in the same activity share the same pictures.
        viewModel = ViewModelProviders.of( requireActivity() ).get(SafieViewModel::class.java)
    }

    override fun getPreferredTransition(): PageNoTransition = PageNoTransition()

    override fun applyWindowInsets(insets: Rect) {
        super.applyWindowInsets(insets)

        // The bottom bar grows by the bottom inset and pads its content by the side and bottom
        // insets.
        requireView().findViewById<TextView>(R.id.safie_crop_bottom_layout).layoutParams.height = resources.getDimensionPixelSize(R.dimen.safie_controls_height_large) + insets.bottom
        requireView().findViewById<TextView>(R.id.safie_crop_bottom_layout).updatePadding(
            left = insets.left,
            right = insets.right,
            bottom =  insets.bottom
        )

        // The top bar's margin is the top inset, but never less than 16dp.
        val safieTopLayout = requireView().findViewById<FrameLayout>(R.id.safie_crop_top_layout)
        (safieTopLayout.layoutParams as ViewGroup.MarginLayoutParams).topMargin = max(dp(16), insets.top)
    }

    fun selectView(view: ImageView) {
        selectedView = view
        // Copying the view's current matrix before switching to MATRIX keeps the image where it
        // was, instead of jumping to whatever matrix was set earlier.
        currentMatrix.set(view.imageMatrix)

        // Make sure it uses our matrix
        view.scaleType = ImageView.ScaleType.MATRIX
    }

    // Drags and pinch-zooms the selected image
    private val layoutTouchListener = object : View.OnTouchListener {

        // Returns false while nothing is selected so the touch passes on; once a view is selected,
        // every event is consumed.
        override fun onTouch(
            v: View,
            event: MotionEvent
        ): Boolean {
            if (selectedView == null) {
                return false
            }
            val previous = previousEvent
            // The first event after a reset is only stored, so movement is always measured between
            // two consecutive events.
            if (previous == null) {
                previousEvent = MotionEvent.obtainNoHistory(event)
                return true
            }

            var applyEvent = true
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {

                }

                MotionEvent.ACTION_MOVE -> {
                    // With two fingers in both events, the pan is the mean movement of pointers 0
                    // and 1. For example, moves of +10 and +30 px give +20.
                    if (event.pointerCount > 1 && previous.pointerCount > 1) {
                        val diffX = ((event.getX(0) - previous.getX(0)) + (event.getX(1) - previous.getX(1))) / 2f
                        val diffY = ((event.getY(0) - previous.getY(0)) + (event.getY(1) - previous.getY(1))) / 2f
                        currentMatrix.postTranslate(diffX, diffY)
                    } else if (event.getPointerId(0) == previous.getPointerId(0)) {
                        val diffX = (event.x - previous.x)
                        val diffY = (event.y - previous.y)
                        currentMatrix.postTranslate(diffX, diffY)
                    }

                    if (event.pointerCount > 1 && previous.pointerCount > 1) {
                        val prevDistance = previous.getDistance()
                        // Relative change of getDistance() between the previous and the current
                        // event.
                        val diffDistance = (event.getDistance() - prevDistance) / prevDistance

                        // Damped to three quarters of the finger change. A spread from 200 to 240
                        // px gives 0.2 and a scale of 1.15 around the finger midpoint.
                        val scale = 1f + 0.75f * diffDistance
                        event.getFocusPoint(focus)

                        currentMatrix.postScale(scale, scale, focus.x, focus.y)
                    }

                    // Runs after both the pan and the zoom, so the matrix assigned below has been
                    // checked against the view's edges.
                    clampImageToBounds(selectedView!!, currentMatrix)


                    selectedView?.imageMatrix = currentMatrix
                }

                // Ending or cancelling drops the stored event, so the next touch starts a new
                // gesture.
                MotionEvent.ACTION_UP -> {
                    applyEvent = false
                }
                MotionEvent.ACTION_CANCEL -> {
                    applyEvent = false
                }

                else -> {

                }
            }

            // The stored copy is recycled whether or not a new copy replaces it.
            previous.recycle()

            if (applyEvent) {
                previousEvent = MotionEvent.obtainNoHistory(event)
            } else {
                previousEvent = null
            }

            return true
        }
    }

    /**
     * Bitmap.createBitmap throws for a zero width or height, so the view must already be laid out.
     */
    private fun drawView(view: View): Bitmap {

        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw( Canvas(bitmap) )
        return bitmap
    }

    // Keeps the image covering the whole view
    private fun clampImageToBounds(view: ImageView, matrix: Matrix) {


        // Only bitmap drawables are clamped; other drawables are left as they are.
        val drawable = view.drawable

        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap ?: return
            // matrixValues reads currentMatrix, not the matrix argument, so the two agree only
            // because the caller passes currentMatrix.
            matrixValues.update()

            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height

            val viewWidth = view.width
            val viewHeight = view.height

            // region Scale
            val minScaleX = viewWidth.toFloat() / bitmapWidth
            val minScaleY = viewHeight.toFloat() / bitmapHeight

            val scaleX = matrixValues.scaleX
            val scaleY = matrixValues.scaleY

            // The smallest scale that fills the view on both axes is the larger ratio. A 2000x500
            // bitmap in a 1000x1000 view needs max(0.5, 2) = 2. Note that setScale also resets the
            // translation to zero.
            if (scaleX < minScaleX || scaleY < minScaleY) {
                val scale = max(minScaleX, minScaleY)
                matrix.setScale(scale, scale)

                matrixValues.update()
            }
            // endregion

            val boundsX = viewWidth.toFloat() - (bitmapWidth.toFloat() * matrixValues.scaleX)
            // The allowed translation runs from boundsX to 0. In the example, 1000 - 2000 * 2 =
            // -3000, so a translateX below -3000 is pulled back to it.
            val boundsY = viewHeight.toFloat() - (bitmapHeight.toFloat() * matrixValues.scaleY)

            if (matrixValues.translateX < boundsX) {
                matrix.postTranslate((boundsX) - matrixValues.translateX, 0f)
            }
            if (matrixValues.translateY < boundsY) {
                matrix.postTranslate(0f,(boundsY) - matrixValues.translateY)
            }

            // A positive translation would leave a gap at the left or top edge, so it is moved
            // back to zero.
            if (matrixValues.translateX > 0) {
                matrix.postTranslate(-matrixValues.translateX, 0f)
            }
            if (matrixValues.translateY > 0) {
                matrix.postTranslate(0f, -matrixValues.translateY)
            }


        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

// Midpoint of the first two pointers, or the first pointer alone
fun MotionEvent.getFocusPoint(point: PointF) {

    // Starting at pointer 0 and adding half the gap to pointer 1 gives the midpoint. For example,
    // 100 and 300 give 200.
    point.x = this.x
    point.y = this.y

    if (pointerCount > 1) {
        point.x += (this.getX(1) - this.getX(0)) / 2f
        point.y += (this.getY(1) - this.getY(0)) / 2f
    }
}
