/*
 * Holds the two pictures and the chosen result for pages sharing the activity, and maps a Uri to a
 * media type code. clear() resets every field, with resultType back to -1.
 */
package com.evririo.projects.page.safie

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.lifecycle.ViewModel

class SafieViewModel : ViewModel() {

    var picture1: Bitmap? = null
    var picture2: Bitmap? = null

    var resultUri: Uri? = null
    var resultType: Int = -1

    // 0 = image, 1 = video, otherwise the given fallback
    fun resolveType(uri: Uri, guessedType: Int): Int {
        // The extension comes from the encoded path, so a path ending in clip.mp4 gives video/mp4
        // and 1. An unknown extension gives a null type and returns the fallback.
        val extension: String = MimeTypeMap.getFileExtensionFromUrl(uri.encodedPath)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        return when {
            mimeType?.startsWith("image") == true -> 0
            mimeType?.startsWith("video") == true -> 1
            else -> guessedType
        }
    }

    fun clear() {

        picture1 = null
        picture2 = null

        resultUri = null
        resultType = -1

    }

}
