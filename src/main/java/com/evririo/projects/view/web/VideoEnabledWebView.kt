package com.evririo.projects.view.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The page's WebView; full-screen video is handled by its VideoEnabledWebChromeClient. */
class VideoEnabledWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
