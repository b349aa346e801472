/*
 * Lets the user pick the app language from a radio group filled at runtime with the languages
 * Divisions reports. The current language is pre-checked, and a new choice goes to
 * Divisions.updateLanguage.
 */
package com.evririo.projects.page.settings

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.evririo.kutils.extention.dp
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import mobile.nl.appstudio.bamsafety.R

class SettingsPage : BasePage() {
    override val pageId = R.id.menu_settings

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val group = requireView().findViewById<RadioGroup>(R.id.settings_language_group)
        val current = Divisions.findUserLanguage()
        // The languages object maps each code to its name, e.g. "nl" to "Nederlands".
        Divisions.getAvailableLanguages().forEach { (code, name) ->
            group.addView(RadioButton(requireContext()).apply {
                // RadioGroup tracks its checked button by id, so each button needs a unique
                // generated id. The language code itself travels in the tag, where the listener
                // reads it back.
                id = View.generateViewId()
                tag = code
                // A language with no name shows its code instead.
                text = name?.toString() ?: code
                isChecked = code == current
            })
        }
        // Set after the current language is checked, so only a user's choice changes it.
        group.setOnCheckedChangeListener { _, checkedId ->
            Divisions.updateLanguage(activity, group.findViewById<View>(checkedId).tag as String)
        }
    }

    override fun applyWindowInsets(insets: Rect) {
        // Keeps a 16dp margin inside the system insets. At density 2 with a 48px top inset, the
        // top padding becomes 32 + 48 = 80px.
        view?.setPadding(16.dp + insets.left, 16.dp + insets.top, 16.dp + insets.right, 16.dp + insets.bottom)
    }
}
