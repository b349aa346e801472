/*
 * Adds itself over the given content view and fades the logo in over 400ms. It then fades the
 * whole screen out from 1200ms to 1500ms, removes itself and calls the listener set with
 * setAnimationListener. Set the text and the listener before start; the listener is read when the
 * fade-out ends.
 */
package com.evririo.projects.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.evririo.kutils.view.BadgedToolbar
import mobile.nl.appstudio.bamsafety.R

/** Root of view_splash: shows the logo and division name over the window, then fades out and removes itself. */
class SplashScreen(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var animationListener: (() -> Unit)? = null

    fun setSplashText(text: String) {
        findViewById<TextView>(R.id.splash_logo_right).text = text
    }

    fun setAnimationListener(listener: () -> Unit) {
        animationListener = listener
    }

    fun start(content: ViewGroup, toolbar: BadgedToolbar) {
        content.addView(this)
        findViewById<ViewGroup>(R.id.splash_logo_container).apply {
            alpha = 0f
            animate().alpha(1f).setDuration(400).start()
        }
        animate().alpha(0f).setStartDelay(1200).setDuration(300).withEndAction {
            content.removeView(this)
            animationListener?.invoke()
        }.start()
    }
}
