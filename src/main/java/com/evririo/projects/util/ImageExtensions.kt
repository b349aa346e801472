package com.evririo.projects.util

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.evririo.projects.data.AppData
import java.io.File

/**
 * Loads an image with Glide: URLs and content/file URIs as they are, absolute paths as files and
 * other paths under the content root. An empty path shows the error (or placeholder) drawable.
 */
fun ImageView.setImageAsync(path: String, @DrawableRes placeholder: Int = 0, @DrawableRes error: Int = 0) {
    val model: Any? = when {
        path.isEmpty() -> null
        path.contains(":") -> path
        path.startsWith("/") -> File(path)
        else -> AppData.getFile(path)
    }
    var request = Glide.with(this).load(model)
    if (placeholder != 0) request = request.placeholder(placeholder)
    if (error != 0 || placeholder != 0) request = request.error(if (error != 0) error else placeholder)
    request.into(this)
}
