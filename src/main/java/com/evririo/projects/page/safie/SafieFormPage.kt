/*
 * Collects a report with a name, an email, a title, a description, a sub-company note, a company
 * choice and one image or video, then posts it as JSON. The picked media and the two optional
 * pictures live in an activity-scoped SafieViewModel, which this page reads when shown and clears
 * after a successful send. On submit the fields are validated first, then network access is
 * checked and the form is locked. Next the media is Base64-encoded on a background pool and
 * wrapped in an envelope of app and device data. Finally the envelope goes out through
 * HttpRequest, whose callbacks unlock the form and report the outcome.
 */
package com.evririo.projects.page.safie

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Base64OutputStream
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.ViewModelProviders

import com.evririo.kutils.extention.children
import com.evririo.kutils.extention.hasNetworkConnection
import com.evririo.kutils.extention.hideIme
import com.evririo.kutils.extention.resolveThemeColorStateList
import com.evririo.kutils.extention.setPadding
import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import mobile.nl.appstudio.bamsafety.R
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.hasView
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.view.ReselectSpinner

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class SafieFormPage : BasePage() {
    override val pageId = R.id.menu_safie_form

    /**
     * Taken from the activity's view model store, so other pages that ask the same activity get
     * the same resultUri, resultType and pictures.
     */
    private lateinit var viewModel: SafieViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_safie_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.safie_form_image).setOnClickListener { onImageClick() }
        view.findViewById<Button>(R.id.safie_form_submit).setOnClickListener { onSubmit() }
        // Runs after the view exists, because fillCompanySpinner reads it with view!!.
        fillCompanySpinner()
    }

    private fun fillCompanySpinner() {
        // Position 0 is the hint text and company titles follow, so spinner position i maps to
        // companyData()[i - 1]; for example, two companies give three entries.
        val categories = listOf(getString(R.string.safie_hint_company)) + companyData().map { obj -> obj.optString("title") }
        val adapter = CompanySpinnerAdapter(requireContext(), categories)
        val spinner = view!!.findViewById<ReselectSpinner>(R.id.safie_spinner_company)
        spinner.adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set in onAttach so that onViewCreated, onShow and the click handlers can all rely on it.
        viewModel = ViewModelProviders.of(requireActivity()).get(SafieViewModel::class.java)
    }

    override fun onShow() {
        super.onShow()
        // Re-read on every show because the media may have been picked or cleared while this page
        // was hidden; setFormImage skips reloading an unchanged uri.
        setFormImage(viewModel.resultUri)
        // Pan mode applies only while this page is visible; onHide switches back to resize mode.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onHide() {
        super.onHide()
        activity?.hideIme()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    private fun onImageClick() {
        // With media already picked, the image opens the preview page; without it, the image opens
        // the selection page.
        val page: BasePage = if (viewModel.resultUri != null) {
            SafiePreviewPage()
        } else {
            SafieSelectionPage()
        }
        baseActivity?.showPage(page)
    }

    private fun validateFields(): Boolean {
        val name = view!!.findViewById<EditText>(R.id.safie_field_name)
        val email = view!!.findViewById<EditText>(R.id.safie_field_email)
        val title = view!!.findViewById<EditText>(R.id.safie_field_title)
        val body = view!!.findViewById<EditText>(R.id.safie_field_description)

        // Old errors are cleared first so that only the field failing in this pass shows one.
        name.error = null
        email.error = null
        title.error = null
        body.error = null
        view!!.findViewById<TextView>(R.id.safie_label_company).error = null

        // Checks run top to bottom and stop at the first failure; for example, an empty name
        // together with a bad email flags only the name.
        return when {
            viewModel.resultUri == null -> {
                Toast.makeText(requireContext(), R.string.err_image_required, Toast.LENGTH_SHORT).show()
                false
            }
            name.text.trim().isEmpty() -> {
                name.error = getText(R.string.err_field_required)
                name.requestFocus()
                false
            }
            email.text.trim().isEmpty() -> {
                email.error = getText(R.string.login_err_no_email)
                email.requestFocus()
                false
            }
            // matches() must cover the whole untrimmed text, unlike the emptiness check above it.
            !Patterns.EMAIL_ADDRESS.matcher(email.text).matches() -> {
                email.error = getText(R.string.login_err_invalid_email)
                email.requestFocus()
                false
            }
            title.text.trim().isEmpty() -> {
                title.error = getText(R.string.err_field_required)
                title.requestFocus()
                false
            }
            body.text.trim().isEmpty() -> {
                body.error = getText(R.string.err_field_required)
                body.requestFocus()
                false
            }
            // Position 0 is the hint entry, so it counts as no company chosen.
            view!!.findViewById<ReselectSpinner>(R.id.safie_spinner_company).selectedItemPosition == 0 -> {
                // The error and focus go to the label above the spinner.
                val companyLabel = view!!.findViewById<TextView>(R.id.safie_label_company)
                companyLabel.error = getText(R.string.err_field_required)
                companyLabel.requestFocus()
                false
            }
            else -> true
        }
    }

    private fun onSubmit() {
        if (!validateFields()) {
            return
        }

        // Connectivity is checked only after validation, so field errors still show while offline.
        if (!requireContext().hasNetworkConnection()) {
            activity?.let { showMessageDialog(it, R.string.err_no_connection) }
            return
        }

        // Each way out of the coroutine below ends in setLoading(false): through the error
        // callback, the success callback or the out-of-memory handler.
        setLoading(true)
        launch(UI) {
            val companySpinner = requireView().findViewById<ReselectSpinner>(R.id.safie_spinner_company)
            val selectedCompanyTitle = companySpinner.selectedItem.toString()
            // The id is found by matching the selected title against companyData; if two companies
            // share a title, the first match's id is used.
            val selectedCompanyId = companyData().find { obj -> obj.optString("title") == selectedCompanyTitle }.optInt("id")
            // A resultType of 1 is sent as "video"; any other value is sent as "image".
            val fileType = if (viewModel.resultType == 1) "video" else "image"

            // The description field is sent as "body", and the sub-company field is sent as
            // "description".
            var json = KJsonObject("name" to requireView().findViewById<EditText>(R.id.safie_field_name).text.toString().trim(),
                                   "email" to requireView().findViewById<EditText>(R.id.safie_field_email).text.toString().trim(),
                                   "title" to requireView().findViewById<EditText>(R.id.safie_field_title).text.toString().trim(),
                                   "body" to requireView().findViewById<EditText>(R.id.safie_field_description).text.toString().trim(),
                                   "description" to requireView().findViewById<EditText>(R.id.safie_field_subcompany).text.toString().trim(),
                                   "type" to fileType,
                                   "company_id" to selectedCompanyId)

            try {
                // Encoding large media and starting the request run on CommonPool, keeping the
                // Base64 work off the UI thread.
                withContext(CommonPool) {
                    viewModel.resultUri?.let {
                        json.set("file", encodeFile(it))
                    }
                    viewModel.picture1?.let {
                        json.set("file_original_1", encodeBitmap(it))
                    }
                    viewModel.picture2?.let {
                        json.set("file_original_2", encodeBitmap(it))
                    }
                    sendForm(json)
                }
            } catch (e: OutOfMemoryError) {
                Log.e(javaClass.simpleName, "Ran out of memory while encoding data", e)
                setLoading(false)
                activity?.let { showMessageDialog(it, R.string.err_no_memory) }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        // Callbacks can arrive after the view is destroyed; in that case there is nothing to
        // update.
        if (!hasView) return
        val entryLayout = requireView().findViewById<ConstraintLayout>(R.id.safie_form_layout)
        val submitButton = requireView().findViewById<Button>(R.id.safie_form_submit)
        val progress = requireView().findViewById<ProgressBar>(R.id.safie_form_loading)

        // Disables or enables each direct child of the form layout, so no field can be edited
        // during a send.
        for (child in entryLayout.children) {
            child.isEnabled = !loading
        }
        submitButton.setVisibleIf(!loading, View.INVISIBLE)
        progress.setVisibleIf(loading, View.INVISIBLE)
    }


    /**
     * Reads the whole content stream into memory as unpadded, unwrapped Base64, and returns "" if
     * the stream cannot be opened or anything throws; available() only sizes the buffer up front.
     */
    private fun encodeFile(uri: Uri): String {
        return try {
            requireContext().contentResolver.openInputStream(uri)?.use { inStream ->
                val outStream = ByteArrayOutputStream(inStream.available())
                // Closing the Base64 stream through use writes the final partial group, so
                // outStream is complete only after this block ends.
                Base64OutputStream(outStream, Base64.NO_PADDING or Base64.NO_WRAP).use { base64 ->
                    inStream.copyTo(base64)
                }
                // Base64 output is plain ASCII, so decoding it as UTF-8 gives the exact text.
                outStream.toString("utf-8")
            } ?: ""
        } catch (e: Exception) {
            Log.e(this@SafieFormPage::class.java.simpleName, "Failed to encode file $uri", e)
            return ""
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 75 and Base64-encodes it the same way as
     * encodeFile, returning "" on failure.
     */
    private fun encodeBitmap(bitmap: Bitmap): String {
        return try {
            val outStream = ByteArrayOutputStream()
            Base64OutputStream(outStream, Base64.NO_PADDING or Base64.NO_WRAP).use { base64 ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, base64)
            }
            outStream.toString("utf-8")
        } catch (e: Exception) {
            Log.e(this@SafieFormPage::class.java.simpleName, "Failed to encode bitmap $bitmap", e)
            return ""
        }
    }

    private fun sendForm(data: KJsonObject) {
        // The form data is nested under "data" next to the app, device, division and language
        // identifiers.
        val json = KJsonObject("data" to data,
                               "key" to AppData.key,
                               "division_id" to Divisions.selectedDivision,
                               "app" to AppData.appId,
                               "os" to "ANDROID",
                               "os_version" to Build.VERSION.RELEASE,
                               "version" to AppData.appVersion,
                               "devicetype" to AppData.deviceType,
                               "language" to AppData.userLanguage,
                               "device_id" to AppData.deviceId)

        // The whole envelope is posted as the single form field "json"; only a response whose
        // "code" is "OK" counts as success, and any other reply shows the server error.
        HttpRequest("https://forms.example/gateway/savesafie.php", mapOf("json" to json.toString()), onError =  { e ->
            Log.e(this@SafieFormPage::class.java.simpleName, "Failed to send selfie", e)
            setLoading(false)
            activity?.let { showMessageDialog(it, R.string.err_server_connection) }
        }, onSuccess = { response ->
            Log.d(this@SafieFormPage::class.java.simpleName, "Sent safie! response = $response")
            setLoading(false)
            if (KJsonObject(response).optString("code") == "OK") {
                // The form is reset only after an OK reply, so a failed send keeps everything
                // entered.
                resetForm()
                activity?.let { showMessageDialog(it, R.string.form_sent) }
            } else {
                activity?.let { showMessageDialog(it, R.string.err_server_connection) }
            }
        }).execute()
    }

    /**
     * The view model is cleared even when no view exists; the fields are reset only while the view
     * is alive.
     */
    fun resetForm() {
        viewModel.clear()

        view?.let { view ->
            view.findViewById<EditText>(R.id.safie_field_name).setText(null)
            view.findViewById<EditText>(R.id.safie_field_email).setText(null)
            view.findViewById<EditText>(R.id.safie_field_title).setText(null)
            view.findViewById<EditText>(R.id.safie_field_description).setText(null)
            view.findViewById<EditText>(R.id.safie_field_subcompany).setText(null)
            // Back to position 0, the hint entry, which validation treats as no company chosen.
            view.findViewById<ReselectSpinner>(R.id.safie_spinner_company).setSelection(0)
            setFormImage(null)
        }
    }

    /**
     * The image view's R.id.image tag holds the uri currently shown, letting repeated onShow calls
     * with the same uri skip the reload.
     */
    private fun setFormImage(resultUri: Uri?) {
        val view = requireView().findViewById<ImageView>(R.id.safie_form_image)
        if (resultUri == null) {
            view.setTag(R.id.image, null)
            view.setImageResource(R.drawable.ic_camera_take)
            // With no media, the camera icon is shown tinted in the accent color; the tint is
            // removed once real media is shown.
            ImageViewCompat.setImageTintList(view, ContextCompat.getColorStateList(requireContext(), R.color.colorAccent))
        } else {
            if (view.getTag(R.id.image) == resultUri) {
                return
            }
            view.setTag(R.id.image, resultUri)
            ImageViewCompat.setImageTintList(view, null)
            // Type 0 loads the uri as an image asynchronously; type 1 builds a video thumbnail off
            // the main thread; other types only update the tag and tint.
            when (viewModel.resultType) {
                0 -> {
                    view.setImageAsync(resultUri.toString())
                }
                1 -> {
                    launch(UI) {
                        val bitmap = withContext(CommonPool) {
                            createVideoThumb(resultUri)
                        }
                        // The view is looked up again after the background work, because the page
                        // may have lost its view meanwhile.
                        this@SafieFormPage.view?.findViewById<ImageView>(R.id.safie_form_image)?.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    /**
     * Grabs the key frame nearest the middle of the video: 10000 ms gives 5000 ms, which is
     * 5,000,000 µs. A missing or non-numeric duration falls back to 2000 ms, which gives 1,000,000
     * µs.
     */
    private fun createVideoThumb(uri: Uri): Bitmap? {
        return MediaMetadataRetriever().run {
            try {
                // A page left meanwhile has no context or view any more, and gets no thumbnail.
                setDataSource(context ?: return null, uri)
                val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: ""
                // The duration is in milliseconds, frame times are in microseconds
                val timeUs = ((duration.toIntOrNull() ?: 2000) / 2).toLong() * 1000
                val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // On API 27 and newer, the frame is scaled to fit the image view's current
                    // size, keeping its aspect ratio; without a view, the result is null.
                    view?.findViewById<ImageView>(R.id.safie_form_image)?.let { getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, it.width, it.height) }
                } else {
                    getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                }

                return bitmap
            } catch (e: IllegalArgumentException) {
                // An unreadable or unsupported video gets no thumbnail.
                return null
            } finally {
                // Runs on every path, including the early returns, so the native retriever is
                // always freed.
                release()
            }
        }
    }

    /**
     * Reads the current division's safie categories, which supply both the spinner titles and the
     * company ids.
     */
    private fun companyData(): List<KJsonObject> {
        return Divisions.currentContent.safieCategories.objects()
    }

    override fun applyWindowInsets(insets: Rect) {
        super.applyWindowInsets(insets)
        // Window insets go on the scroll view's padding so the form's content stays clear of the
        // system bars.
        requireView().findViewById<ScrollView>(R.id.safie_form_scrollview).setPadding(insets)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showMessageDialog(activity: Activity, messageId: Int) {
        val message = activity.getString(messageId)
        // No dialog is shown while the activity is finishing or destroyed; the message string is
        // looked up first either way.
        if (!activity.isFinishing && !activity.isDestroyed) {
            AlertDialog.Builder(activity).apply {
                setTitle("")
                setMessage(message)
                setPositiveButton(android.R.string.ok, null)
                setOnDismissListener { }
                show()
            }
        }
    }

    /**
     * The closed spinner shows row 0, the hint, in colorPrimary and every other row in
     * textColorPrimary, all at 14 sp; dropdown rows use the standard dropdown layout unchanged.
     */
    private class CompanySpinnerAdapter<T>(context: Context,
                                           items: List<T>): ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items) {
        init {
            this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val defaultTextColor = resolveThemeColorStateList(context, android.R.attr.textColorPrimary)
            val hintTextColor = resolveThemeColorStateList(context, android.R.attr.colorPrimary)
            (view as TextView).run {
                setTextColor(if (position == 0) hintTextColor else defaultTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            }
            return view
        }
    }
}
