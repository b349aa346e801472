/*
 * Starts an activity for a single document or video. PDFs open in PdfReaderActivity from a path
 * resolved by AppData; videos open in whatever viewer handles ACTION_VIEW.
 */
package com.evririo.projects.page

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.pdf.PdfReaderActivity
import com.evririo.projects.data.AppData

/** Opens single documents and videos outside the page stack. */
object NavigationHelper {

    fun openPdf(context: Context, file: String) {
        val pdf = AppData.getFile(file)
        // The title extra is the file name without its extension, e.g. "Manual.pdf" shows as
        // "Manual".
        context.startActivity(Intent(context, PdfReaderActivity::class.java)
                .setData(Uri.fromFile(pdf))
                .putExtra("evririo.extra.title", pdf.nameWithoutExtension))
    }

    fun openVideo(context: Context, item: KJsonObject) {
        val link = item.optString("link")
        // An external link wins over a local file; the local file is used only when the link is
        // empty.
        val intent = if (link.isNotEmpty()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        } else {
            // The file goes out as a FileProvider content URI with the package name as authority
            // and a read grant, so another app can open a file private to this one.
            val uri = FileProvider.getUriForFile(context, context.packageName, AppData.getFile(item.optString("file")))
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
