package com.evririo.projects.page.news

import android.graphics.drawable.InsetDrawable
import android.widget.Spinner

/**
 * Insets the spinner's dropdown popup horizontally by wrapping its background.
 */
fun Spinner.setPopupHorizontalPadding(paddingLeft: Int = 0, paddingRight: Int = 0) {
    setPopupBackgroundDrawable(InsetDrawable(popupBackground, paddingLeft, 0, paddingRight, 0))
}
