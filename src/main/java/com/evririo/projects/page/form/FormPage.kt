/*
 * Shows either a web form or a native one. Without a form_asset argument it loads the entry's
 * data_url in a WebView with JavaScript on. With one, the fields array of that JSON asset becomes
 * a column of EditTexts, kept in fields alongside their definitions. send checks the inputs and
 * posts them as JSON with the form name, device id and app id to the asset's url. showResult then
 * enables the button again and reports the outcome in a dialog.
 */
package com.evririo.projects.page.form

import android.graphics.Rect
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optString
import com.evririo.projects.data.AppData
import com.evririo.projects.page.BasePage
import mobile.nl.appstudio.bamsafety.R

/**
 * A poll or enquette tab shows the web form of its entry (data_url). With "form_asset" the page
 * shows the fields that asset defines and sends them to the form's url.
 */
class FormPage : BasePage() {

    /**
     * Read from the arguments on each access; its presence decides the page's mode and the menu id
     * it reports.
     */
    private val formAsset get() = arguments?.getString("form_asset")

    private var form = KJsonObject()
    private val fields = mutableListOf<Pair<KJsonObject, EditText>>()

    override val pageId: Int get() = if (formAsset != null) R.id.menu_feedback else super.pageId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val asset = formAsset
        if (asset == null) {
            view.findViewById<WebView>(R.id.form_webview).apply {
                visibility = View.VISIBLE
                settings.javaScriptEnabled = true
                // A plain WebViewClient keeps followed links inside this WebView instead of
                // passing them to a browser.
                webViewClient = WebViewClient()
                loadUrl(data.optString("data_url"))
            }
            return
        }

        // The asset is read whole as text and then parsed; a missing asset makes open throw.
        form = KJsonObject(requireContext().assets.open(asset).bufferedReader().use { it.readText() })
        view.findViewById<View>(R.id.form_scroll).visibility = View.VISIBLE
        val layout = view.findViewById<LinearLayout>(R.id.form_fields)
        // Cleared first so a recreated view does not keep the old view's EditTexts, which would be
        // validated and sent too.
        fields.clear()
        form.optArray("fields").objects().forEach { field ->
            val edit = EditText(context).apply {
                hint = field.optString("label")
                inputType = when (field.optString("type")) {
                    "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    "multiline" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    else -> InputType.TYPE_CLASS_TEXT
                }
            }
            fields.add(field to edit)
            // Inserted before the last child, so whatever the layout holds last stays below all
            // generated fields.
            layout.addView(edit, layout.childCount - 1)
        }
        view.findViewById<View>(R.id.form_send).setOnClickListener { send(it) }
    }

    /**
     * Every field is required; an email field must hold an email address.
     */
    private fun send(button: View) {
        val values = KJsonObject()
        fields.forEach { (field, edit) ->
            val text = edit.text.toString().trim()
            // Each field is checked before anything returns, so all errors show at once and not
            // only the first.
            edit.error = when {
                text.isEmpty() -> getText(R.string.err_field_required)
                field.optString("type") == "email" && !Patterns.EMAIL_ADDRESS.matcher(text).matches() -> getText(R.string.login_err_invalid_email)
                else -> null
            }
            // Values are collected even for invalid fields, but they are sent only when no field
            // has an error.
            values[field.optString("name")] = text
        }
        if (fields.any { it.second.error != null }) return

        // Disabled so a double tap cannot send twice; showResult enables it again for either
        // outcome.
        button.isEnabled = false
        val json = KJsonObject("form" to form.optString("form"), "fields" to values, "device_id" to AppData.deviceId, "app" to AppData.appId)
        // Only a response whose code is "OK" counts as sent; any other answer, like a failed
        // request, shows the connection error.
        HttpRequest(form.optString("url"), mapOf("json" to json.toString()),
            onError = { showResult(button, false) },
            onSuccess = { showResult(button, KJsonObject(it).optString("code") == "OK") }).execute()
    }

    private fun showResult(button: View, sent: Boolean) {
        button.isEnabled = true
        // The button is enabled again even if the fragment has been detached, but no dialog is
        // shown then.
        val activity = activity ?: return
        // Inputs are cleared only after a successful send, so a failed attempt can be retried
        // without typing everything again.
        if (sent) fields.forEach { it.second.setText(null) }
        AlertDialog.Builder(activity)
            .setMessage(if (sent) R.string.form_sent else R.string.err_server_connection)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    }
}
