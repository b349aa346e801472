/*
 * A transition for action menu item views that records each item's leading drawable at start and
 * end. When an item leaves, it shows the old drawable for the transition's duration, then puts
 * back the view's current drawable. It never returns an Animator, so the only visible effect is
 * this drawable swap.
 */
package com.evririo.projects.page

import android.animation.Animator
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.transition.Transition
import androidx.transition.TransitionValues

class ImageTransition : Transition() {
    /**
     * Key in the TransitionValues map, shared by both capture methods and createAnimator.
     */
    private val PROPERTY_IMAGE = "mobile.nl.appstudio.bamsafety:ImageTransition:drawable"

    init {
        addTarget(ActionMenuItemView::class.java)
    }

    override fun captureStartValues(values: TransitionValues) {
        val view = values.view
        if (view is ActionMenuItemView) {
            values.values[PROPERTY_IMAGE] = view.compoundDrawables[0]
        }
    }

    override fun captureEndValues(values: TransitionValues) {
        val view = values.view
        if (view is ActionMenuItemView) {
            values.values[PROPERTY_IMAGE] = view.compoundDrawables[0]
        }
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        // Handles only the case where an item has start values and no end values.
        if (startValues != null && endValues == null) {
            val view = startValues.view as? ActionMenuItemView ?: return null
            val startImage = startValues.values[PROPERTY_IMAGE] as Drawable?
            val endImage = view.compoundDrawables[0]
            if (startImage != endImage) {
                view.setCompoundDrawables(startImage, null, null, null)
                // Restore the current image once the transition is over
                view.postDelayed({ view.setCompoundDrawables(endImage, null, null, null) }, duration)
            }
        }
        return null
    }
}
