package com.evririo.projects.page

import androidx.transition.Transition
import androidx.transition.TransitionValues

/** A transition that animates nothing; its listeners still run. */
class PageNoTransition : Transition() {
    override fun captureStartValues(transitionValues: TransitionValues) {}

    override fun captureEndValues(transitionValues: TransitionValues) {}
}
