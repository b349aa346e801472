/*
 * A full-screen page that shows the result held by the activity's SafieViewModel, as a video or an
 * image, with back and remove buttons. onAttach fetches the view model before onViewCreated reads
 * resultUri and resultType. When there is no uri, nothing is shown or wired. Remove asks for
 * confirmation, then clears the view model and pops back. Window insets move the back button and
 * grow the remove bar so they clear the system bars, and hiding the page stops playback.
 */
package com.evririo.projects.page.safie

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.evririo.kutils.extention.updatePadding
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.util.setImageAsync
import kotlinx.android.synthetic.main.page_safie_preview.*
import mobile.nl.appstudio.bamsafety.R

class SafiePreviewPage : BasePage() {
    /**
     * Scoped to the activity, so pages in the same activity get this same instance.
     */
    private lateinit var viewModel:SafieViewModel
    override var hideToolbar = true
    override var hideBottomBar = true
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_safie_preview, container, false)
    }

    private fun onRemoveClick() {
        // result type 1 is a video
        val stringId = if(viewModel.resultType == 1) R.string.safie_remove_video else R.string.safie_remove_image
        activity?.apply {
            val msg = if(stringId != 0) getString(stringId) else ""
            AlertDialog.Builder(this).apply {
                setMessage( msg )
                // The dialog can't be cancelled with back, and after show it can't be dismissed by
                // touching outside either, so one of the two buttons must be chosen.
                setCancelable(false)
                setNegativeButton(android.R.string.cancel) { _, _ -> // Do nothing
                }
                setPositiveButton(android.R.string.ok) { _, _ ->

                    viewModel.clear()
                    baseActivity?.popBackStack()
                }
            }.show().apply {
                setCanceledOnTouchOutside(false)
            }


        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An early return also leaves the remove and back buttons without listeners.
        val uri = viewModel.resultUri ?: return

        // result type 1 is a video
        if(viewModel.resultType == 1) {
            safie_preview_img.visibility = View.GONE
            safie_preview_video.setVideoURI(uri)

            // The false argument leaves out the rewind and fast-forward buttons.
            val mc = MediaController(requireContext(), false)
            safie_preview_video.setMediaController(mc)
            // Anchoring waits until the video is prepared. The bottom margin equals the remove
            // bar's height, which already includes the bottom inset, so the controls sit above the
            // bar.
            safie_preview_video.setOnPreparedListener {
                mc.setAnchorView(view)

                val p = mc.layoutParams as ViewGroup.MarginLayoutParams
                p.bottomMargin = safie_preview_remove.height

                safie_preview_video.start()
            }
        }else{
            safie_preview_video.visibility = View.GONE
            safie_preview_img.setImageAsync(uri.toString())
        }
        safie_preview_remove.setOnClickListener {
            onRemoveClick()
        }

        safie_back_btn.setOnClickListener {
            baseActivity?.popBackStack()
        }
    }

    override fun onHide() {
        super.onHide()
        // Stops playback when the page is hidden, not only when its view is destroyed.
        safie_preview_video.stopPlayback()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel = ViewModelProviders.of(requireActivity()).get(SafieViewModel::class.java)

    }
    override fun applyWindowInsets(insets: Rect) {
        val p = safie_back_btn.layoutParams as ViewGroup.MarginLayoutParams
        p.topMargin = insets.top
        p.leftMargin = insets.left
        p.rightMargin = insets.right

        // For example, a 64px dimension plus a 48px bottom inset gives a 112px bar, and the 48px
        // bottom padding keeps its content above the navigation bar.
        safie_preview_remove.layoutParams.height = resources.getDimensionPixelSize(R.dimen.safie_controls_height_large) + insets.bottom

        safie_preview_remove.updatePadding(left = insets.left, right = insets.right, bottom = insets.bottom)

    }

    override fun getPreferredTransition() = PageFadeTransition()

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
