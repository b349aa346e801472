/*
 * Lets the user make a safie in one of three ways: a camera flow in TakeSafieFragment, or a photo
 * or video picked through ImageSelectorDialog. The photo and video paths store the chosen URI and
 * a resolved type in an activity-scoped SafieViewModel, then pop this page. The camera path is
 * gated by a tutorial. The first tap opens SafieTutorialPage. When this page is shown again,
 * onShow marks the tutorial as seen and repeats the tap.
 */
package com.evririo.projects.page.safie

import android.Manifest
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.evririo.kutils.LazyPreferenceDelegate
import com.evririo.kutils.PreferenceDelegateHelper
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.setPadding
import mobile.nl.appstudio.bamsafety.R
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.page.safie.editor.TakeSafieFragment
import com.evririo.projects.util.ImageSelectorDialog

class SafieSelectionPage : BasePage() {
    private lateinit var viewModel: SafieViewModel

    override val pageId: Int = R.id.menu_safie_selection
    override var hideToolbar: Boolean = true
    override var hideBottomBar: Boolean = true

    /**
     * Stored in preferences under "safie_seen_tutorial". The preferences come from a lambda that
     * calls requireContext, so this property only works while the fragment is attached.
     */
    private var hasSeenTutorial: Boolean by LazyPreferenceDelegate(
            { PreferenceDelegateHelper.getPreferences(requireContext(), null) },
            "safie_seen_tutorial",
            PreferenceDelegateHelper.getImplicitDefault(Boolean::class.javaObjectType))
    /**
     * This flag is held in memory only. It lets onShow tell a return from the tutorial apart from
     * any other reason the page is shown.
     */
    private var isWatchingTutorial = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_safie_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinearLayout>(R.id.safie_option_mix).setOnClickListener { _ ->
            openSafieMixPage()
        }

        view.findViewById<LinearLayout>(R.id.safie_option_photo).setOnClickListener { _ ->
            onUsePhotoClick()
        }

        view.findViewById<LinearLayout>(R.id.safie_option_video).setOnClickListener { _ ->
            onUseVideoClick()
        }

        view.findViewById<ImageButton>(R.id.safie_selection_back).setOnClickListener { _ ->
            baseActivity?.popBackStack()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The view model is scoped to the activity, so the result fields set below outlive this
        // page being popped.
        viewModel = ViewModelProviders.of(requireActivity()).get(SafieViewModel::class.java)
    }

    private fun openSafieMixPage() {
        if (!hasSeenTutorial) {
            baseActivity?.showPage(SafieTutorialPage())
            isWatchingTutorial = true
        } else {
            // This branch runs once the tutorial has been seen. If camera permission is denied, a
            // toast is shown and no page opens.
            baseActivity?.withPermission(arrayOf(Manifest.permission.CAMERA), onDenied = {
                Toast.makeText(requireContext(), R.string.safie_camera_no_permission, Toast.LENGTH_SHORT).show()
            }) {
                baseActivity?.showPage(TakeSafieFragment())
            }
        }
    }

    override fun onShow() {
        super.onShow()
        if (isWatchingTutorial) {
            isWatchingTutorial = false
            // The tutorial counts as seen once it is left, however far the user paged through it.
            hasSeenTutorial = true
            // Shown right after the tutorial is popped, so the page-change delay is bypassed.
            baseActivity?.forceNextPageChange()
            // hasSeenTutorial is now true, so this call takes the permission branch instead of
            // reopening the tutorial.
            openSafieMixPage()
        }
    }

    private fun onUsePhotoClick() {
        val dialog = ImageSelectorDialog()
        dialog.setListener(1) { _, uri ->
            Log.d(dialog::class.java.simpleName, "Image saved to $uri")
            viewModel.resultUri = uri
            // The second argument is 0 here and 1 on the video path.
            viewModel.resultType = viewModel.resolveType(uri, 0)
            baseActivity?.popBackStack()
        }
        dialog.show(requireFragmentManager(), "select_photo")
    }

    private fun onUseVideoClick() {
        val dialog = ImageSelectorDialog()
        // Switches the dialog to video with a 30-second limit (EXTRA_DURATION_LIMIT is in
        // seconds). The photo path leaves both arguments unset.
        dialog.createArguments().putInt("mobile.nl.appstudio.bamsafety.extra.media_type", 1)
        dialog.createArguments().putInt(MediaStore.EXTRA_DURATION_LIMIT, 30)
        dialog.setListener(1) { _, uri ->
            Log.d(dialog::class.java.simpleName, "Video saved to $uri")
            viewModel.resultUri = uri
            viewModel.resultType = viewModel.resolveType(uri, 1)
            baseActivity?.popBackStack()
        }
        dialog.show(requireFragmentManager(), "select_video")
    }

    override fun getPreferredTransition() = PageFadeTransition()

    override fun applyWindowInsets(insets: Rect) {
        super.applyWindowInsets(insets)
        view?.setPadding(insets)
    }

    override fun setupWindowFlags(window: Window) {
        super.setupWindowFlags(window)
        // The flag is assigned rather than OR-ed, so any other visibility flags on this view are
        // cleared.
        view?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

}
