/*
 * Provides the login button, field checks and request shared by the email and password login
 * pages. A click asks the subclass for its fields: null stops there, otherwise login merges them
 * into an AppData request object and posts it as a single "json" form field. setLoading toggles
 * the button, progress bar and error text around the request and does nothing once the view is
 * gone. An answer with code OK and logged_in true logs in AppData, leaves the page and starts a
 * meta update; any other answer shows its message or a connection error.
 */
package com.evririo.projects.page.login

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optBoolean
import com.evririo.kutils.json.optString
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import mobile.nl.appstudio.bamsafety.R

/**
 * The login request shared by EmailLoginPage and PasswordLoginPage. A success logs in AppData,
 * leaves the page and reloads the meta, which then holds the private divisions.
 */
abstract class LoginPage : BasePage() {
    override val pageId = R.id.menu_login

    /** The checked fields for the request, or null after showing what is wrong. */
    protected abstract fun readFields(): Map<String, String>?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.login_button).setOnClickListener { readFields()?.let(::login) }
    }

    /**
     * Whitespace-only text counts as empty; the failing field gets the error and the focus.
     */
    protected fun checkNotEmpty(field: EditText, error: Int): Boolean {
        if (field.text.trim().isNotEmpty()) return true
        field.error = getText(error)
        field.requestFocus()
        return false
    }

    private fun login(fields: Map<String, String>) {
        val json = AppData.request("language" to AppData.userLanguage)
        json.putAll(fields)
        // Disables the button during the request so a second tap cannot start another login.
        setLoading(true, null)

        HttpRequest(
            url = "https://api.example/gateway/login.php",
            postData = mapOf("json" to json.toString()),
            onError = {
                Log.e(LoginPage::class.java.simpleName, "Login failed", it)
                setLoading(false, serverError)
            },
            onSuccess = { response ->
                val answer = try { KJsonObject(response) } catch (e: Exception) { KJsonObject() }
                if (answer.optString("code") == "OK" && answer.optBoolean("logged_in")) {
                    setLoading(false, null)
                    // Prefers the email the server returns, then the entered email, then the
                    // entered username, then an empty string.
                    AppData.login(answer.optString("email").ifEmpty { fields["email"] ?: fields["username"].orEmpty() })
                    baseActivity?.run {
                        forceNextPageChange()
                        // A forced login is the only page: clearing it lets DivisionActivity build its tabs.
                        if (!popBackStack()) showPage(null, true)
                    }
                    Divisions.updateMetaAsync()
                } else {
                    setLoading(false, answer.optString("message").ifEmpty { serverError })
                }
            }
        ).execute()
    }

    /**
     * Empty when the page is no longer attached to a context.
     */
    private val serverError get() = context?.getString(R.string.err_server_connection).orEmpty()

    private fun setLoading(isLoading: Boolean, error: String?) {
        val view = view ?: return
        view.findViewById<View>(R.id.login_button).isEnabled = !isLoading
        view.findViewById<View>(R.id.login_progress_bar).setVisibleIf(isLoading)
        // A null error clears the text, and the next line then hides the error view.
        view.findViewById<TextView>(R.id.login_error_text).text = error
        view.findViewById<View>(R.id.login_error_text).setVisibleIf(error != null)
    }

    override fun applyWindowInsets(insets: Rect) {
        // Keeps 32dp of padding on every side in addition to the system insets.
        view?.setPadding(32.dp + insets.left, 32.dp + insets.top, 32.dp + insets.right, 32.dp + insets.bottom)
    }
}
