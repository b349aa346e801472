/*
 * Slides outgoing page views off one edge and incoming views in from the other, running image and
 * bounds transitions at the same time. Toolbar menu items and the toolbar logo are excluded from
 * both slides and only fade. All five transitions share one 250 ms duration.
 */
package com.evririo.projects.page

import android.view.Gravity
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionSet
import com.evririo.kutils.EasingInterpolator
import mobile.nl.appstudio.bamsafety.R

/**
 * isBack mirrors every slide edge, so opening and closing animate in opposite directions.
 */
internal class PageSlideTransition(isBack: Boolean) : TransitionSet() {

    init {
        addTransition(Slide().apply {
            mode = Slide.MODE_OUT
            slideEdge = if (isBack) Gravity.END else Gravity.START
            interpolator = EasingInterpolator(EasingInterpolator.EaseCurve.QUAD, EasingInterpolator.EaseType.IN_OUT)
            // Clearing propagation removes the position-based start delays, so every view slides
            // at once.
            propagation = null
            // Excluded here so these toolbar views are animated only by the Fade below, not slid
            // as well.
            excludeTarget(ActionMenuItemView::class.java, true)
            excludeTarget(R.id.toolbar_logo, true)
        })
        addTransition(ImageTransition())
        addTransition(ChangeBounds())
        addTransition(Fade(Fade.IN or Fade.OUT).apply {
            addTarget(ActionMenuItemView::class.java)
            addTarget(R.id.toolbar_logo)
        })
        addTransition(Slide().apply {
            mode = Slide.MODE_IN
            slideEdge = if (isBack) Gravity.START else Gravity.END
            interpolator = EasingInterpolator(EasingInterpolator.EaseCurve.QUAD, EasingInterpolator.EaseType.IN_OUT)
            propagation = null
            excludeTarget(ActionMenuItemView::class.java, true)
            excludeTarget(R.id.toolbar_logo, true)
        })

        duration = 250
        // Together ordering starts exit, enter, image, bounds and fade at once, each over the 250
        // ms set above.
        ordering = ORDERING_TOGETHER
    }
}
