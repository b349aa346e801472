/*
 * Swaps the page for the web content's full-screen view. onShowCustomView stores that view and its
 * callback and shows the video container. onHideCustomView reverses this, tells the WebView
 * through the callback and returns focus to it.
 */
package com.evririo.projects.view.web

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * Shows a web video full screen in activityVideoView while activityNonVideoView is hidden, and
 * swaps back when the video closes.
 */
open class VideoEnabledWebChromeClient(
        private val activityNonVideoView: View,
        private val activityVideoView: ViewGroup,
        private val loadingView: View,
        private val webView: VideoEnabledWebView
) : WebChromeClient() {

    private var videoView: View? = null
    private var videoCallback: CustomViewCallback? = null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        videoView = view
        videoCallback = callback
        activityNonVideoView.visibility = View.INVISIBLE
        activityVideoView.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activityVideoView.visibility = View.VISIBLE
    }

    override fun onHideCustomView() {
        // With no video shown, there is nothing to undo.
        val view = videoView ?: return
        activityVideoView.removeView(view)
        activityVideoView.visibility = View.INVISIBLE
        activityNonVideoView.visibility = View.VISIBLE
        // Lets the WebView leave full screen. The stored state is cleared afterwards, so a second
        // hide does nothing.
        videoCallback?.onCustomViewHidden()
        videoView = null
        videoCallback = null
        webView.requestFocus()
    }

    override fun getVideoLoadingProgressView(): View = loadingView
}
