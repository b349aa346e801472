/*
 * Updates a division's files in one language; get always builds a DownloadFileManger.
 */
package com.evririo.projects.data.files

import android.content.Context

interface FileManager {
    fun update(context: Context)

    companion object {
        fun get(divisionId: Int, language: String): FileManager = DownloadFileManger(divisionId, language)
    }
}
