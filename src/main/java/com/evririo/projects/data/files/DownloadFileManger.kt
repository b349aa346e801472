/*
 * Starts DownloadService for one division and language, passing both as intent extras; the service
 * does the download, so update returns immediately.
 */
package com.evririo.projects.data.files

import android.content.Context
import android.content.Intent
import com.evririo.projects.data.downloader.DownloadService

class DownloadFileManger(private val divisionId: Int, private val language: String) : FileManager {

    override fun update(context: Context) {
        val intent = Intent(context, DownloadService::class.java)
        intent.putExtra("mobile.nl.appstudio.bamsafety.extra.ID", divisionId)
        intent.putExtra("mobile.nl.appstudio.bamsafety.extra.LANG", language)
        context.startService(intent)
    }
}
