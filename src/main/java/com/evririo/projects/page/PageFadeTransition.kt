/*
 * Runs a fade, ImageTransition and a bounds change together over 250 ms, so pages cross-fade while
 * shared views move to their new places.
 */
package com.evririo.projects.page

import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionSet

/** Cross-fade between pages, the counterpart of PageSlideTransition. */
class PageFadeTransition : TransitionSet() {

    init {
        addTransition(Fade(Fade.IN or Fade.OUT))
        addTransition(ImageTransition())
        addTransition(ChangeBounds())
        duration = 250
        ordering = ORDERING_TOGETHER
    }
}
