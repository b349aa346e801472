/*
 * A toolbar that paints a badge over its navigation button after drawing its children, and redraws
 * whenever the badge flag changes.
 */
package com.evririo.kutils.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.getChildren

/**
 * A toolbar that draws [badgeDrawable] over the top right of its navigation button while enabled.
 */
class BadgedToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {

    val badgeDrawable = BadgeDrawable("0")

    private var badgeEnabled = false

    fun setBadgeEnabled(enabled: Boolean) {
        badgeEnabled = enabled
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!badgeEnabled) return
        // The navigation button is found as the child image button showing navigationIcon; when
        // there is none, nothing is drawn.
        val nav = getChildren().firstOrNull { it is ImageButton && it.drawable === navigationIcon } ?: return
        val size = dp(18)
        val right = nav.right - dp(4)
        val top = nav.top + dp(4)
        // The badge is an 18dp square, inset 4dp from the button's top and right edges.
        badgeDrawable.setBounds(right - size, top, right, top + size)
        badgeDrawable.draw(canvas)
    }
}
