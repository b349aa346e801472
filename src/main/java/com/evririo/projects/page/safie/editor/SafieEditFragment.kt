/*
 * Runs an editor screen where the user brushes over a picture, places stickers, and saves the
 * combined result as a JPEG. onAttach fetches the activity-scoped SafieViewModel, and
 * onViewCreated then reads its two pictures: picture1 becomes the DrawingView source and picture2
 * the background image. The bottom bar is rebuilt in code; each button's view id is its drawable
 * id, and onClick dispatches on that id. The overlay frame shows one child at a time above the
 * editor. Saving renders the result layout to a bitmap, writes it, stores the file Uri on the view
 * model and unwinds the back stack toward SafieFormPage.
 */
package com.evririo.projects.page.safie.editor

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.resolveThemeDrawable
import com.evririo.kutils.extention.setPadding
import com.evririo.kutils.extention.updatePadding
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.page.safie.SafieFormPage
import com.evririo.projects.page.safie.SafieTutorialPage
import com.evririo.projects.page.safie.SafieViewModel
import com.evririo.projects.page.safie.view.DrawingView
import com.evririo.projects.page.safie.view.StickerLayout
import com.evririo.projects.page.safie.view.StickerView
import com.evririo.projects.view.VerticalSeekBar

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import mobile.nl.appstudio.bamsafety.R

/**
 * Acts as the click listener for every bottom bar button it builds, and as the sticker layout's
 * listener for drags.
 */
class SafieEditFragment : BasePage(), View.OnClickListener, StickerLayout.StickerListener {
    /**
     * Set on every sticker move when the touch point is inside the first bottom bar button; read
     * and cleared when the drag state changes.
     */
    private var shouldRemoveSticker = false
    /**
     * Tracks whether the first bar button is currently scaled up, so updateTrashScale starts an
     * animation only when the target state changes.
     */
    private var isTrashSelected = false

    private lateinit var viewModel: SafieViewModel
    override var hideToolbar: Boolean = true
    override var hideBottomBar: Boolean = true

    /**
     * Drawable ids here double as the view ids of the generated buttons, which is what onClick
     * matches on.
     */
    private val defaultControls = intArrayOf(
        R.drawable.safie_icon_reset,
        R.drawable.safie_icon_size_small,
        R.drawable.safie_icon_stickers,
        R.drawable.safie_icon_about
    )

    /**
     * Shown while a sticker is selected; its single button sits at index 0, the spot
     * onStickerMoved hit-tests as the drop target.
     */
    private val stickerControls = intArrayOf(
        R.drawable.safie_icons_remove
    )

    /**
     * Brush sizes are in dp and are set as radiusDp.
     */
    private val minBrushSize = 12f
    private val maxBrushSize = 42f
    /**
     * Maps to seek bar progress 40: (24 - 12) / (42 - 12) * 100 = 40.
     */
    private val defaultBrushSize = 24f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_safies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two mode buttons are exclusive: each sets the DrawingView mode and activates itself
        // while deactivating the other.
        requireView().findViewById<ImageButton>(R.id.drawing_mode1).setOnClickListener {
            requireView().findViewById<DrawingView>(R.id.drawing_drawview).mode = DrawingView.Mode.ADD
            it.isActivated = true
            requireView().findViewById<ImageButton>(R.id.drawing_mode2).isActivated = false
        }
        requireView().findViewById<ImageButton>(R.id.drawing_mode2).setOnClickListener {
            requireView().findViewById<DrawingView>(R.id.drawing_drawview).mode = DrawingView.Mode.CLEAR
            it.isActivated = true
            requireView().findViewById<ImageButton>(R.id.drawing_mode1).isActivated = false
        }

        // Starts the editor in ADD mode with the first mode button shown active.
        requireView().findViewById<ImageButton>(R.id.drawing_mode1).performClick()

        // Relies on viewModel having been set in onAttach, which runs before this method.
        requireView().findViewById<DrawingView>(R.id.drawing_drawview).source = viewModel.picture1
        requireView().findViewById<ImageView>(R.id.drawing_bgview).setImageBitmap(viewModel.picture2)

        // Tapping anywhere on the overlay frame, outside a child that handles the tap, dismisses
        // it.
        requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).setOnClickListener {
            hideOverlay()
        }

        requireView().findViewById<Button>(R.id.safie_save_btn).setOnClickListener {
            onSaveClick()
        }

        requireView().findViewById<ImageButton>(R.id.safie_back_btn).setOnClickListener {
            onCloseClick()
        }

        setControlBarButtons(defaultControls)
        setupBrushControls()
        setupStickerControls()

        // Hides the overlay at startup with a 1 ms fade instead of a visible animation.
        hideOverlay(false)
    }

    /**
     * Clears the bar and adds one image button per drawable id; width 0 with weight 1 makes the
     * buttons share the bar width equally, each 64dp tall.
     */
    private fun setControlBarButtons(ids: IntArray) {
        requireView().findViewById<LinearLayout>(R.id.safie_edit_bottom_layout).removeAllViews()
        for (id in ids) {
            requireView().findViewById<LinearLayout>(R.id.safie_edit_bottom_layout).addView(AppCompatImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(0, dp(64), 1.0f)
                this.id = id
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(16), dp(16), dp(16), dp(16))
                setImageResource(id)
                setOnClickListener(this@SafieEditFragment)
                // The borderless ripple background is applied only on API 21 and later; older
                // devices get no background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    background = requireContext().resolveThemeDrawable(android.R.attr.selectableItemBackgroundBorderless)
                }
            })
        }
    }

    /**
     * Hides every overlay child, shows only the one with viewId, then fades the frame in from the
     * alpha 0 that hideOverlay leaves behind.
     */
    fun showOverlay(viewId: Int) {
        requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).let {
            for (i in 0 until it.childCount) {
                it.getChildAt(i).visibility = View.GONE
            }
        }
        requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).findViewById<View>(viewId).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).animate().alpha(1f)
    }

    /**
     * Renders View to a Bitmap
     */
    fun drawView(view: View): Bitmap {
        // Caps the bitmap width at 1024 px and scales the height to keep the aspect ratio; for
        // example, a 2048x1536 view gives scale 0.5 and a 1024x768 bitmap, while an 800 px wide
        // view keeps scale 1.
        val maxWidth = 1024
        val size = min(maxWidth, view.getWidth())
        val scale = size.toFloat() / view.getWidth().toFloat()
        val h = (view.getHeight() * scale).toInt()
        // Capture the layoutView
        val scaledBitmap = Bitmap.createBitmap(size, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(scaledBitmap)
        // Scaling the canvas lets the view draw at its full layout size into the smaller bitmap.
        canvas.scale(scale, scale)
        view.draw(canvas)
        return scaledBitmap
    }

    @SuppressLint("SimpleDateFormat")
    fun saveResult(bitmap: Bitmap, publicDir: Boolean) {
        // The public directory is the shared Pictures folder; the other choice is the app-specific
        // Pictures folder on external storage.
        val dir = if(publicDir) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        } else {
            requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        }

        // The name is "SAFETY_" plus a timestamp to the second, so two saves within the same
        // second produce the same file name.
        val format: SimpleDateFormat = SimpleDateFormat("'SAFETY_'yyyy-MM-dd HH:mm:ss'.jpg'")
        val fileName: String = format.format(Date())
        val file = File(dir, fileName)
        // Compresses at JPEG quality 75; use closes the buffered stream, which flushes it to disk.
        BufferedOutputStream(FileOutputStream(file), DEFAULT_BUFFER_SIZE).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, it)
        }
        // Stored on the activity-scoped view model, so the value is still there after this page is
        // popped.
        viewModel.resultUri = Uri.fromFile(file)
        viewModel.resultType = 0
        // Asks the media scanner to index the new file so gallery apps can see it; no completion
        // callback is passed.
        MediaScannerConnection.scanFile(requireContext(), arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
        // The predicate holds for every page whose class is not SafieFormPage, so the back stack
        // is unwound toward the form page.
        requireBaseActivity().popBackStackWhile {
            it.className != SafieFormPage::class.java.name
        }
    }

    /**
     * The overlay becomes GONE only in the end action, after the fade, so it stays in place until
     * the fade finishes; a non-animated call still uses a 1 ms duration.
     */
    fun hideOverlay(animated: Boolean = true) {
        requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).animate()
            .setDuration(if (animated) 300L else 1L)
            .alpha(0f)
            .withEndAction {
                requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).visibility = View.GONE
            }
    }


    private fun setupBrushControls() {
        requireView().findViewById<VerticalSeekBar>(R.id.safie_edit_brush_size).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Maps progress 0..100 linearly onto 12..42 dp; for example, progress 50 gives 12
                // + 30 * 0.5 = 27 dp.
                val radius = minBrushSize + (maxBrushSize - minBrushSize) * progress / 100f
                requireView().findViewById<DrawingView>(R.id.drawing_drawview).radiusDp = radius
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        // Inverse of the mapping above, so the bar starts at the position of the default brush
        // size.
        val progress = (defaultBrushSize - minBrushSize) / (maxBrushSize - minBrushSize) * 100f
        requireView().findViewById<VerticalSeekBar>(R.id.safie_edit_brush_size).setProgressAndThumb(progress.roundToInt())
    }

    private fun setupStickerControls() {
        // Sticker tiles are 102dp in size, laid out in a three-column grid.
        val adapter = StickerAdapter(dp(102)).apply {
            onItemClickListener = ::onStickerClicked
        }
        requireView().findViewById<RecyclerView>(R.id.safie_edit_overlay_stickers).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.safie_edit_overlay_stickers).layoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<StickerLayout>(R.id.drawing_stickerlayout).stickerListener = this

        // Bottom padding equal to the bar height keeps the last grid row from sitting under the
        // bottom bar.
        requireView().findViewById<RecyclerView>(R.id.safie_edit_overlay_stickers).updatePadding(bottom = requireView().findViewById<LinearLayout>(R.id.safie_edit_bottom_layout).height)
    }

    private fun onStickerClicked(view: View, stickerResId: Int): Boolean {
        hideOverlay()
        // The tapped tile's bounds are passed as a Rect in the coordinates of the tile's parent,
        // which the sticker layout receives together with the sticker resource.
        requireView().findViewById<StickerLayout>(R.id.drawing_stickerlayout).addSticker(stickerResId, Rect(view.left, view.top, view.right, view.bottom))
        return true
    }

    /**
     * Adds the parent's window offset to the parent-local touch point, then tests it against the
     * first bar button's window rectangle with strict bounds; for example, a parent at (0,120) and
     * a touch at (50,900) give (50,1020), which lies inside a button at (0,1000) that is 80x64.
     */
    override fun onStickerMoved(parent: StickerLayout, ev: MotionEvent, v: StickerView) {
        val layout = requireView().findViewById<LinearLayout>(R.id.safie_edit_bottom_layout)
        val trash = layout.getChildAt(0)
        val trashLocation = IntArray(2)
        trash.getLocationInWindow(trashLocation)

        val layoutLocation = IntArray(2)
        parent.getLocationInWindow(layoutLocation)

        val x = layoutLocation[0] + ev.x
        val y = layoutLocation[1] + ev.y

        shouldRemoveSticker = x > trashLocation[0] && x < trashLocation[0] + trash.width && y > trashLocation[1] && y < trashLocation[1] + trash.height
        updateTrashScale()
    }

    override fun onStickerDragStateChanged(sticker: StickerView, stickerSelected: Boolean) {
        // When a sticker is released over the drop target, it shrinks and fades over 150 ms and is
        // removed from the layout only when that animation ends. The flag is cleared at once so
        // the next drag starts clean.
        if (shouldRemoveSticker) {
            sticker.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setInterpolator(AccelerateInterpolator(1f))
                .setDuration(150L)
                .withEndAction {
                    requireView().findViewById<StickerLayout>(R.id.drawing_stickerlayout).removeView(sticker)
                }
            shouldRemoveSticker = false
        }
        // Rebuilding the bar replaces the button at index 0 with a new, unscaled view; the
        // updateTrashScale call after it brings isTrashSelected back in line with the cleared
        // flag.
        setControlBarButtons(if (stickerSelected) stickerControls else defaultControls)
        updateTrashScale()
    }

    private fun updateTrashScale() {
        // Returns early when nothing changed, so repeated move events inside or outside the target
        // don't restart the animation.
        if (isTrashSelected == shouldRemoveSticker) return
        isTrashSelected = shouldRemoveSticker
        val v = requireView().findViewById<LinearLayout>(R.id.safie_edit_bottom_layout).getChildAt(0)
        val scale = if (isTrashSelected) 1.2f else 1f
        v.animate().scaleX(scale).scaleY(scale).setDuration(400L).setInterpolator(DecelerateInterpolator(1.5f))
    }

    override fun onClick(view: View?) {
        // Matches drawable ids because they were used as view ids. The remove icon has no branch
        // here, so tapping it does nothing; it only serves as a drop target.
        when (view?.id) {
            R.drawable.safie_icon_size_small -> showOverlay(R.id.safie_edit_overlay_size)
            R.drawable.safie_icon_stickers -> showOverlay(R.id.safie_edit_overlay_stickers)
            R.drawable.safie_icon_about -> openTutorialPage()
            // After confirmation, clears the drawing mask and removes every sticker; the dialog
            // can't be dismissed by back or by tapping outside.
            R.drawable.safie_icon_reset -> {
                activity?.let { activity ->
                    val msg = activity.getString(R.string.safie_confirm_reset)
                    AlertDialog.Builder(activity).apply {
                        setMessage(msg)
                        setCancelable(false)
                        setNegativeButton(android.R.string.cancel) { _, _ -> }
                        setPositiveButton(android.R.string.ok) { _, _ ->
                            requireView().findViewById<DrawingView>(R.id.drawing_drawview).resetMask()
                            requireView().findViewById<StickerLayout>(R.id.drawing_stickerlayout).removeAllViews()
                        }
                    }.show().apply { setCanceledOnTouchOutside(false) }
                }
            }
        }
    }

    private fun onSaveClick() {
        activity?.let { activity ->
            val msg = activity.getString(R.string.safie_confirm_close)
            AlertDialog.Builder(activity).apply {
                setMessage(msg)
                setCancelable(false)
                setNegativeButton(android.R.string.cancel) { _, _ -> }
                setPositiveButton(android.R.string.ok) { _, _ ->
                    if(Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                        this@SafieEditFragment.baseActivity?.let { baseActivity ->
                            val errorMsg = baseActivity.getString(R.string.err_no_external_storage)
                            if (!baseActivity.isFinishing && !baseActivity.isDestroyed) {
                                AlertDialog.Builder(baseActivity).apply {
                                    setTitle("")
                                    setMessage(errorMsg)
                                    setPositiveButton(android.R.string.ok, null)
                                    setOnDismissListener { }
                                }.show()
                            }
                        }
                    } else {

                        // Capture result
                        val view = requireView().findViewById<FrameLayout>(R.id.safie_edit_result_layout)
                        // The bitmap is captured before the permission request, so it reflects the
                        // screen as it was when the user confirmed.
                        val bitmap = drawView(view)
                        // withPermission gets two callbacks: the first saves into the app-specific
                        // directory, the second into the public Pictures directory.
                        this@SafieEditFragment.baseActivity?.withPermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), "", {
                            saveResult(bitmap, false)
                        }, {
                            saveResult(bitmap, true)
                        })
                    }
                }
            }.show().apply { setCanceledOnTouchOutside(false) }
        }
    }

    /**
     * Asks for confirmation, then pops this page, discarding unsaved edits.
     */
    private fun onCloseClick() {
        activity?.let { activity ->
            val msg = activity.getString(R.string.safie_confirm_close_editor)
            AlertDialog.Builder(activity).apply {
                setMessage(msg)
                setCancelable(false)
                setNegativeButton(android.R.string.cancel) { _, _ -> }
                setPositiveButton(android.R.string.ok) { _, _ -> this@SafieEditFragment.baseActivity?.popBackStack() }
            }.show().apply { setCanceledOnTouchOutside(false) }
        }
    }

    private fun openTutorialPage() {
        baseActivity?.showPage(SafieTutorialPage())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoped to the activity so the pictures and result are shared with the other safie pages.
        viewModel = ViewModelProviders.of(requireActivity()).get(SafieViewModel::class.java)
    }

    override fun getPreferredTransition(): PageFadeTransition {
        return PageFadeTransition()
    }

    override fun applyWindowInsets(insets: Rect) {
        super.applyWindowInsets(insets)
        // Set view paddings
        requireView().findViewById<ConstraintLayout>(R.id.drawing_top_layout).updatePadding(left = insets.left, top = max(dp(16), insets.top), right = insets.right)
        requireView().findViewById<LinearLayout>(R.id.safie_edit_bottom_layout).updatePadding(left = insets.left, right = insets.right, bottom = insets.bottom)
        requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).setPadding(insets)
    }

    /**
     * A visible overlay is closed first; otherwise the close confirmation opens. Both paths return
     * true, so the back press is always handled here.
     */
    override fun onBackPressed(): Boolean {
        if (requireView().findViewById<FrameLayout>(R.id.safie_edit_overlay).visibility == View.VISIBLE) {
            hideOverlay()
            return true
        } else {
            onCloseClick()
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
