/*
 * Parses HTML into styled text, using the flagged call from API 24 and the legacy call before
 * that.
 */
package com.evririo.kutils.spanned

import android.os.Build
import android.text.Html
import android.text.Spanned

object HtmlHelper {

    @Suppress("DEPRECATION")
    fun fromHtml(source: String): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        else Html.fromHtml(source)
}
