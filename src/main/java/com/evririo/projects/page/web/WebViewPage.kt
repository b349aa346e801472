/*
 * Shows a link in a full-page WebView with a no-connection overlay, a retry button, load progress
 * and video support. onViewCreated configures the WebView and then loads the URL. The inner
 * AppWebViewClient drives the progress bar, a 20-second load timeout and error handling, and sets
 * the shared initialised flag once a page finishes. Window insets are stored in padding and
 * injected into the page as CSS body padding, but only after that flag is set. Show, hide, stop
 * and destroy callbacks resume, pause, stop and destroy the same WebView, and back presses walk
 * its history first.
 */
package com.evririo.projects.page.web

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

import com.evririo.kutils.extention.hasNetworkConnection
import com.evririo.kutils.extention.setPadding
import com.evririo.kutils.json.getString
import com.evririo.kutils.view.LinkingWebViewClient
import com.evririo.projects.page.BasePage
import com.evririo.projects.view.web.VideoEnabledWebChromeClient
import com.evririo.projects.view.web.VideoEnabledWebView

import kotlin.properties.Delegates

import mobile.nl.appstudio.bamsafety.R

class WebViewPage : BasePage() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.page_web, container, false)
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Setup runs before loading so the clients, download handling and JavaScript setting are
		// in place for the first page.
		setupWebView()
		loadUrl()

		view.findViewById<Button>(R.id.web_try_again).setOnClickListener { loadUrl() }
	}

	override fun applyWindowInsets(insets: Rect) {
		// Insets are kept so onPageFinished can apply them; before the first page finishes they
		// are only stored.
		padding.set(insets)

		val overlay = view!!.findViewById<LinearLayout>(R.id.web_no_conntection_layout)
		overlay.setPadding(insets)

		if (initialised) {
			updatePagePadding()
		}
	}

	fun setNetworkError(error: Boolean) {
		// A call made off the main thread is re-posted to the UI thread, and the current call
		// returns without touching views.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			activity?.runOnUiThread {
				setNetworkError(error)
			}

			return
		}

		// A re-posted call can run after the fragment's view is gone.
		if (view == null) {
			return
		}

		if (error) {
			view!!.findViewById<LinearLayout>(R.id.web_no_conntection_layout)?.visibility = View.VISIBLE

			// INVISIBLE rather than GONE keeps the WebView's layout size while the overlay covers
			// it.
			view!!.findViewById<VideoEnabledWebView>(R.id.web_webview)?.visibility = View.INVISIBLE
		} else {
			view!!.findViewById<LinearLayout>(R.id.web_no_conntection_layout)?.visibility = View.GONE

			view!!.findViewById<VideoEnabledWebView>(R.id.web_webview)?.visibility = View.VISIBLE
		}
	}

	private fun loadUrl() {
		// Lookup order is the page data's link, then the argument link, then about:blank, so some
		// URL is always loaded.
		var url = data?.getString("link")
		if (url == null) {
			url = arguments?.getString("link")
			if (url == null) {
				url = "about:blank"
			}
		}

		// Only URLs starting with http (https included) are checked for connectivity; other
		// schemes load without the check.
		if (url.startsWith("http") && !requireContext().hasNetworkConnection()) {
			setNetworkError(true)
		} else {
			setNetworkError(false)

			view?.findViewById<VideoEnabledWebView>(R.id.web_webview)?.loadUrl(url)
		}
	}

	private fun updatePagePadding() {
		// Insets are in physical pixels; dividing by density gives CSS pixels, and 24 is added on
		// each side. With density 2.5 and a 60 px top inset, top padding is 60 / 2.5 + 24 = 48px.
		val density = resources.displayMetrics.density

		val newPadding = Rect(
			(padding.left / density).toInt() + 24,
			(padding.top / density).toInt() + 24,
			(padding.right / density).toInt() + 24,
			(padding.bottom / density).toInt() + 24
		)
		val script = "document.body.style.padding = \"${newPadding.top}px ${newPadding.right}px ${newPadding.bottom}px ${newPadding.left}px\";"

		val webView = view?.findViewById<VideoEnabledWebView>(R.id.web_webview)
		// The trailing void 0 makes the javascript: URL evaluate to undefined, so the script runs
		// without the current page being replaced by its result.
		webView?.loadUrl("javascript:$script void 0")
	}

	private fun setupWebView() {
		val progressBar = createProgressBar()

		val nonVideoLayout = view!!.findViewById<FrameLayout>(R.id.web_webview_layout)
		val videoLayout = view!!.findViewById<FrameLayout>(R.id.web_video_layout)
		val webView = view!!.findViewById<VideoEnabledWebView>(R.id.web_webview)
		val webChromeClient = AppWebChromeClient(nonVideoLayout, videoLayout, progressBar, webView)

		val webViewClient = AppWebViewClient()

		with(view!!.findViewById<VideoEnabledWebView>(R.id.web_webview)) {
			setWebViewClient(webViewClient)
			setWebChromeClient(webChromeClient)

			// Downloads go to whatever app handles an ACTION_VIEW intent for the URL.
			setDownloadListener { downloadUrl, _, _, _, _ ->
				val intent = Intent(Intent.ACTION_VIEW)
				intent.data = Uri.parse(downloadUrl)
				startActivity(intent)
			}

			view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).settings.let { settings ->
				settings.setDisplayZoomControls(false)

				// Takes the current enableJavascript value; later changes are applied by that
				// property's observer.
				settings.setJavaScriptEnabled(enableJavascript)

				settings.useWideViewPort = true
				settings.loadWithOverviewMode = true
			}
		}
	}

	override fun onShow() {
		view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).onResume()
	}

	override fun onReselected() {
		while (view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).canGoBack()) {
			view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).goBack()
		}
	}

	override fun onHide() {
		view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).onPause()
	}

	override fun onStop() {
		super.onStop()

		view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).stopLoading()
	}

	override fun onDestroyView() {
		super.onDestroyView()

		view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).destroy()
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	override fun setupWindowFlags(window: Window) {
		// Immersive full-screen flags are set only when hideToolbar is true and on KitKat or
		// newer, where the sticky immersive flag exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hideToolbar) {
			val decorView = window.decorView

			decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					or View.SYSTEM_UI_FLAG_FULLSCREEN
					or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
		}
	}

	override fun onBackPressed(): Boolean {
		// True means history consumed the back press; false lets the caller handle it.
		return if (view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).canGoBack()) {
			view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).goBack()

			true
		} else {
			false
		}
	}

	/**
	 * Set by onPageFinished; until then applyWindowInsets only stores insets.
	 */
	private var initialised = false
	private val padding = Rect()

	/**
	 * The observer updates a live WebView; if there is no view yet, setupWebView reads the value
	 * instead.
	 */
	var enableJavascript: Boolean by Delegates.observable(true) { _, _, enabled ->
		view?.findViewById<VideoEnabledWebView>(R.id.web_webview)?.settings?.javaScriptEnabled = enabled
	}

	override var hideToolbar: Boolean = false

	private fun createProgressBar(): ProgressBar {
		val progressBar = ProgressBar(context)

		progressBar.isIndeterminate = true

		val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		layoutParams.gravity = Gravity.CENTER
		progressBar.layoutParams = layoutParams

		return progressBar
	}

	inner class AppWebViewClient : LinkingWebViewClient() {
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
			// Host lookup, connection and timeout errors show the retry overlay; any other error
			// shows a dialog combining the err_unknown text with the WebView's description.
			if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
				setNetworkError(true)
			} else {
				// The dialog is skipped when the WebView is not on screen or the activity is
				// finishing or destroyed.
				if (view!!.findViewById<VideoEnabledWebView>(R.id.web_webview).isShown) {
					val activity = activity
					if (activity != null) {
						val message = getString(R.string.err_unknown) + "\n" + description

						if (!activity.isFinishing && !activity.isDestroyed) {
							val builder = AlertDialog.Builder(activity)
							builder.setTitle("")
							builder.setMessage(message)
							builder.setPositiveButton(android.R.string.ok, null)
							builder.setOnDismissListener { }
							builder.show()
						}
					}
				}
			}
		}

		// Hack for when webview takes too long to send timeout message
		private val timeoutTask = Runnable {
			with(view?.findViewById<VideoEnabledWebView>(R.id.web_webview)) {
				if (this != null) {
					stopLoading()
					// Reports a timeout through the same path as real errors, so the no-connection
					// overlay appears.
					onReceivedError(this, WebViewClient.ERROR_TIMEOUT, context.getString(R.string.web_no_internet), url)
				}
			}
		}

		override fun onPageFinished(webView: WebView, url: String) {
			view?.findViewById<ProgressBar>(R.id.web_progress)?.visibility = View.INVISIBLE

			// Cancels the pending timeout so a finished page is not later reported as timed out.
			webView.removeCallbacks(timeoutTask)

			initialised = true

			if (view != null) {
				updatePagePadding()
			}
		}

		override fun onPageStarted(webView: WebView, url: String?, favicon: Bitmap?) {
			view?.findViewById<ProgressBar>(R.id.web_progress)?.visibility = View.VISIBLE

			// Arms the 20-second timeout that onPageFinished cancels.
			webView.postDelayed(timeoutTask, 20 * 1000L)
		}
	}

	inner class AppWebChromeClient(
		activityNonVideoView: View,
		activityVideoView: ViewGroup,
		loadingView: View,
		webView: VideoEnabledWebView) : VideoEnabledWebChromeClient(activityNonVideoView, activityVideoView, loadingView, webView) {

		override fun onProgressChanged(view: WebView, progress: Int) {
			// this@WebViewPage is needed because the view parameter here is the WebView, which
			// hides the fragment's view.
			this@WebViewPage.view?.findViewById<ProgressBar>(R.id.web_progress)?.progress = progress
		}
	}
}
