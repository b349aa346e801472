/*
 * Shows the terms text in a single padded TextView built in code rather than from a layout. The
 * app name is put into the terms string, and the result is rendered from HTML so its links can be
 * tapped. Window insets are added on top of the base 16dp padding on every side.
 */
package com.evririo.projects.page.terms

import android.graphics.Rect
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.evririo.kutils.extention.dp
import com.evririo.kutils.spanned.HtmlHelper
import com.evririo.projects.page.BasePage
import mobile.nl.appstudio.bamsafety.R

class TermsPage : BasePage() {
    override val pageId = R.id.menu_terms
    override var hideToolbar = false
    override var hideBottomBar = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).also {
            TextViewCompat.setTextAppearance(it, R.style.TextAppearance_AppCompat_Body1)
            it.setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            it.setLineSpacing(0f, 1.3f)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast holds only because onCreateView always returns a plain TextView.
        with(view as TextView) {
            text = HtmlHelper.fromHtml(getString(R.string.terms_text, getString(R.string.app_name)))
            // Without this movement method, link spans from the HTML are drawn but don't respond
            // to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }


    override fun applyWindowInsets(insets: Rect) {
        super.applyWindowInsets(insets)
        // setPadding replaces the padding, so the base 16dp is added again here; for example, a
        // 24px top inset gives a top padding of 16.dp + 24.
        view?.setPadding(16.dp + insets.left, 16.dp + insets.top, 16.dp + insets.right, 16.dp + insets.bottom)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
