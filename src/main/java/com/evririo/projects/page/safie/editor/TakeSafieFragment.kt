/*
 * Runs a two-photo capture flow on the front camera, in four steps that alternate between the live
 * camera (steps 0 and 2) and a preview of the captured photo (steps 1 and 3). step picks the
 * button look from controlStates, and onNextStep and onPreviousStep move it forward or back. Each
 * accepted photo is kept in the activity-scoped SafieViewModel, first as picture1 and then as
 * picture2, before the crop page is shown. Capture is asynchronous: takePicture disables the
 * button, and onPictureTaken later decodes the photo, sets pictureTaken and calls onNextStep
 * again, which then moves on to the preview.
 */
package com.evririo.projects.page.safie.editor

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders

import com.evririo.kutils.extention.updatePadding
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.hasView
import com.evririo.projects.page.safie.SafieViewModel
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult

import kotlinx.android.synthetic.main.fragement_take_selfie.*
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

import mobile.nl.appstudio.bamsafety.R

class TakeSafieFragment : BasePage() {
  override var hideBottomBar: Boolean = true
  override var hideToolbar: Boolean = true
  private lateinit var viewModel: SafieViewModel
  /**
   * Ranges from 0 to 3 and indexes controlStates, so every value outside that range would throw in
   * showControlsState.
   */
  private var step: Int = 0
  private val controlStates = listOf(
          ControlState(buttonDrawable = R.drawable.safie_icons_10, buttonText = R.string.safie_desc_1),
          ControlState(buttonDrawable = R.drawable.safie_icons_12, buttonText = R.string.safie_continue_2),
          ControlState(buttonDrawable = R.drawable.safie_icons_11, buttonText = R.string.safie_desc_2),
          ControlState(buttonDrawable = R.drawable.safie_icons_13, buttonText = R.string.safie_continue_mix)
  )
  /**
   * Holds the photo shown for the current step before it is saved to the view model; it is null
   * while the live camera is showing.
   */
  var pictureTaken: Bitmap? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragement_take_selfie, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Without a front camera the page shows an error and leaves when the dialog is dismissed, and
    // the early return skips all button and camera setup.
    if (requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT).not()) {
      activity?.let { activity ->
        val message = activity.getString(R.string.err_no_camera)
        if (!activity.isFinishing && !activity.isDestroyed) {
          val builder = AlertDialog.Builder(activity)
          builder.setTitle("")
          builder.setMessage(message)
          builder.setPositiveButton(android.R.string.ok, null)
          builder.setOnDismissListener {
            baseActivity?.popBackStack()
          }
          builder.show()
        }
      }
      return
    }
    setupCamera()
    safie_camera_btn.setOnClickListener {
      onNextStep()
    }
    safie_back_btn.setOnClickListener {
      onPreviousStep()
    }

    when {
      // picture2 is checked first because it is only set after picture1; for example, a page that
      // already has picture2 starts at step 3 showing the second photo.
      viewModel.picture2 != null -> {
        step = 3
        pictureTaken = viewModel.picture2
        showPreview(pictureTaken!!)
      }
      viewModel.picture1 != null -> {
        step = 1
        pictureTaken = viewModel.picture1
        showPreview(pictureTaken!!)
      }
      else -> {
        step = 0
        hidePreview()
      }
    }
    showControlsState(step)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Scoping to the activity keeps both pictures alive when this fragment's view is destroyed,
    // and shares them with other fragments of the same activity.
    viewModel = ViewModelProviders.of(requireActivity()).get(SafieViewModel::class.java)
  }

  override fun applyWindowInsets(insets: Rect) {
    super.applyWindowInsets(insets)
    with(safie_camera_controls) {
      // The controls grow by the bottom inset so their full large height stays above the system
      // bar.
      layoutParams.height = (resources.getDimensionPixelSize(R.dimen.safie_controls_height_large) + insets.bottom)
      updatePadding(left = insets.left, right = insets.right, bottom = insets.bottom)
    }
    (safie_back_btn.layoutParams as ViewGroup.MarginLayoutParams).apply {
      topMargin = insets.top
      leftMargin = insets.left
    }
  }

  override fun onShow() {
    super.onShow()
    // The camera is opened only while the page is shown and closed when it is hidden; the safe
    // call covers a view that is not there.
    safie_cameraview?.open()
  }

  override fun onHide() {
    super.onHide()
    safie_cameraview?.close()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    safie_cameraview?.destroy()
  }

  private fun showControlsState(state: Int) {
    val controlState = controlStates[state]

    safie_camera_btn.setImageResource(controlState.buttonDrawable)
    safie_camera_btn_text.setText(controlState.buttonText)
  }


  private fun hidePreview() {
    safie_preview_img.setImageBitmap(null)
    safie_cameraview.visibility = View.VISIBLE
    safie_preview_img.visibility = View.GONE
  }

  private fun showPreview(bitmap: Bitmap) {
    safie_preview_img.setImageBitmap(bitmap)
    safie_cameraview.visibility = View.GONE
    safie_preview_img.visibility = View.VISIBLE
  }

  /**
   * The button stays disabled until onPictureTaken turns it back on, which blocks a second capture
   * while one is in progress.
   */
  private fun takePicture() {
    safie_cameraview.takePicture()
    safie_camera_btn.apply {
      isEnabled = false
      alpha = 0.4F
    }
  }

  private fun setupCamera() {
    safie_cameraview.addCameraListener(object : CameraListener() {
      override fun onCameraError(exception: CameraException) {
        Log.e(javaClass.simpleName, "Camera error has occurred", exception)
        baseActivity?.let { activity ->
          val message = activity.getString(R.string.err_unknown)
          if (!activity.isFinishing && !activity.isDestroyed) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("")
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setOnDismissListener {
              baseActivity?.onBackPressed()
            }
            builder.show()
          }
        }
      }

      override fun onPictureTaken(result: PictureResult) {
        val jpeg = result.data
        // Decoding runs on CommonPool, and the result is handled back on the UI thread, where
        // views may be touched.
        launch(UI) {
          // Decode and mirror horizontally off the main thread
          pictureTaken = withContext(CommonPool) {
            val mtx = Matrix()
            // A scale of -1 on x flips the decoded photo left to right.
            mtx.postScale(-1F, 1F)
            val decodedRaw = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            Bitmap.createBitmap(decodedRaw, 0, 0, decodedRaw.width, decodedRaw.height, mtx, false)
          }
          // The page may have been left while the picture was decoded.
          if (!hasView) return@launch

          safie_camera_btn.apply {
            isEnabled = true
            alpha = 1F
          }
          // pictureTaken is now set, so step 0 or 2 moves on to its preview step instead of
          // capturing again.
          onNextStep()
        }
      }
    })
  }

  /**
   * Going back from 1 drops the unsaved photo, from 2 takes picture1 back out of the view model to
   * preview it again, and from 3 clears picture2; from 0 it leaves the page.
   */
  fun onPreviousStep() {
    when (step) {
      0 -> {
        baseActivity?.popBackStack()
      }
      1 -> {
        pictureTaken = null
        hidePreview()
        step--
      }
      2 -> {
        pictureTaken = viewModel.picture1
        viewModel.picture1 = null
        // The !! relies on picture1 having been saved when moving from step 1 to step 2.
        showPreview(pictureTaken!!)
        step--
      }
      3 -> {
        pictureTaken = null
        viewModel.picture2 = null
        hidePreview()
        step--
      }
    }
    showControlsState(step)
  }

  fun onNextStep() {
    when (step) {
      0 -> {
        if (pictureTaken == null) {
          takePicture()
        } else {
          step++
          showPreview(pictureTaken!!)
        }
      }
      1 -> {
        // Saves the first photo and returns to the live camera for the second one.
        step++
        viewModel.picture1 = pictureTaken
        pictureTaken = null
        hidePreview()
      }
      2 -> {
        if (pictureTaken == null) {
          takePicture()
        } else {
          step++
          showPreview(pictureTaken!!)
        }
      }
      3 -> {
        // Continuing again after a return from the crop page keeps the stored photo.
        viewModel.picture2 = pictureTaken ?: viewModel.picture2
        pictureTaken = null
        // step stays at 3, which matches what onViewCreated restores from picture2 when this page
        // is shown again.
        baseActivity?.showPage(SafieCropFragment())
      }
    }

    showControlsState(step)
  }

  override fun onBackPressed(): Boolean {
    // Returning true consumes the back press while there is still a step to undo.
    if (step > 0) {
      onPreviousStep()
      return true
    }
    return super.onBackPressed()
  }

  /**
   * Holds resource ids for the main button's icon and its label.
   */
  private data class ControlState(val buttonDrawable: Int, val buttonText: Int)
}
