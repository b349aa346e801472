/*
 * Supplies the email field for LoginPage's login request after checking that it is filled in and
 * has the form of an email address.
 */
package com.evririo.projects.page.login

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import mobile.nl.appstudio.bamsafety.R

class EmailLoginPage : LoginPage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_login_email, container, false)

    override fun readFields(): Map<String, String>? {
        val email = requireView().findViewById<EditText>(R.id.login_username_text)
        if (!checkNotEmpty(email, R.string.login_err_no_email)) return null
        // Matches the trimmed text, so surrounding spaces pass the check and are also stripped
        // from the value sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.text.trim()).matches()) {
            email.error = getText(R.string.login_err_invalid_email)
            email.requestFocus()
            return null
        }
        return mapOf("email" to email.text.trim().toString())
    }
}
