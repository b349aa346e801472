/*
 * Mirrors the running download in a progress bar and three texts. A local broadcast receiver
 * registered for the life of the view passes each progress broadcast to bind. When the view is
 * created, bind also gets the service's last sticky intent, so a page opened in the middle of a
 * download shows its state at once. Any intent other than the downloading action puts the page in
 * an indeterminate checking state.
 */
package com.evririo.projects.page.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evririo.projects.data.downloader.DownloadService
import com.evririo.projects.data.downloader.DownloaderIntentFilter
import com.evririo.projects.page.BasePage
import mobile.nl.appstudio.bamsafety.R

/**
 * Shows the running download. DivisionActivity leaves this page when the download completes.
 */
class DownloadPage : BasePage() {
    /**
     * Each broadcast goes straight to bind, which reads the extras it needs.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = bind(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_download, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button cancels the running download through DownloadService.
        requireView().findViewById<View>(R.id.download_action).setOnClickListener { DownloadService.cancel() }
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, DownloaderIntentFilter())
        bind(DownloadService.getStickyIntent())
    }

    private fun bind(intent: Intent?) {
        // A broadcast that arrives after the view is gone is ignored.
        val view = view ?: return
        val bar = view.findViewById<ProgressBar>(R.id.download_progress_bar)
        val progress = view.findViewById<TextView>(R.id.download_progress)
        val speedText = view.findViewById<TextView>(R.id.download_speed)
        val remainingText = view.findViewById<TextView>(R.id.download_remaining_duration)
        // This branch also covers a null sticky intent, when the service has no intent to hand
        // over yet.
        if (intent?.action != "mobile.nl.appstudio.bamsafety.action.DOWNLOADING") {
            bar.isIndeterminate = true
            progress.setText(R.string.download_page_checking)
            speedText.text = null
            remainingText.text = null
            return
        }
        val done = intent.getLongExtra("bytes_done", 0)
        val total = intent.getLongExtra("bytes_total", 0)
        val speed = intent.getLongExtra("download_speed", -1)
        val remaining = intent.getLongExtra("time_remaining", -1)
        bar.isIndeterminate = false
        // A scale of 1000 shows progress in tenths of a percent: 45,000,000 of 120,000,000 bytes
        // gives 45,000,000*1000/120,000,000 = 375, i.e. 37.5%.
        bar.max = 1000
        // A total of 0 leaves the bar empty instead of dividing by zero.
        bar.progress = if (total > 0) (done * 1000 / total).toInt() else 0
        progress.text = getString(R.string.download_page_progress, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total))
        // -2: waiting for a connection, -1: unknown
        speedText.text = when {
            speed == -2L -> getString(R.string.download_page_waiting)
            speed < 0 -> null
            else -> getString(R.string.download_page_speed, Formatter.formatShortFileSize(context, speed))
        }
        // The value is treated as milliseconds and formatElapsedTime takes seconds, e.g. 125000
        // shows as 2:05; a negative value hides the text.
        remainingText.text = if (remaining < 0) null else getString(R.string.download_page_remaining, DateUtils.formatElapsedTime(remaining / 1000))
    }

    override fun onDestroyView() {
        // Unregistered before the superclass call, so no broadcast reaches bind while the view is
        // being torn down.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onDestroyView()
    }
}
