// Stands in for the view accessors that the removed Kotlin Android Extensions plugin generated
// for layout activity_pdf_reader: found by id in the activity.
@file:Suppress("UNCHECKED_CAST")

package kotlinx.android.synthetic.main.activity_pdf_reader

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.evririo.pdf.PdfBar
import com.radaee.reader.PDFLayoutView
import com.radaee.view.PDFViewThumb
import com.radaee.viewlib.R

/**
 * Looks the view up on every access, whereas the plugin's generated accessors cache each found
 * view per activity.
 */
private fun <T> Activity.find(id: Int): T = findViewById<View>(id) as T

val Activity.pdf_thumb_seekbar: SeekBar get() = find(R.id.pdf_thumb_seekbar)
val Activity.pdf_thumbview: PDFViewThumb get() = find(R.id.pdf_thumbview)
val Activity.pdf_layout: PDFLayoutView get() = find(R.id.pdf_layout)
val Activity.pdf_top_bar: PdfBar get() = find(R.id.pdf_top_bar)
val Activity.pdf_bottom_bar: PdfBar get() = find(R.id.pdf_bottom_bar)
val Activity.pdf_back_btn: View get() = find(R.id.pdf_back_btn)
val Activity.pdf_share_button: View get() = find(R.id.pdf_share_button)
val Activity.pdf_title: TextView get() = find(R.id.pdf_title)
val Activity.pdf_toc_button: View get() = find(R.id.pdf_toc_button)
val Activity.pdf_toc_scrollview: ScrollView get() = find(R.id.pdf_toc_scrollview)
val Activity.pdf_toc_layout: LinearLayout get() = find(R.id.pdf_toc_layout)
val Activity.pdf_progress: ProgressBar get() = find(R.id.pdf_progress)
