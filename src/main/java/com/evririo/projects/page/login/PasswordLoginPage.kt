/*
 * Supplies the username and password fields for LoginPage's login request once both are filled in.
 */
package com.evririo.projects.page.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import mobile.nl.appstudio.bamsafety.R

class PasswordLoginPage : LoginPage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_login_password, container, false)

    override fun readFields(): Map<String, String>? {
        val username = requireView().findViewById<EditText>(R.id.login_username_text)
        val password = requireView().findViewById<EditText>(R.id.login_password_text)
        // The || stops at the first empty field, so only that field gets an error and the focus.
        if (!checkNotEmpty(username, R.string.login_err_no_username) || !checkNotEmpty(password, R.string.login_err_no_password)) return null
        // The username is trimmed but the password is sent as typed, keeping any spaces.
        return mapOf("username" to username.text.trim().toString(), "password" to password.text.toString())
    }
}
