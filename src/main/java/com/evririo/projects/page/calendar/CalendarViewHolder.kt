package com.evririo.projects.page.calendar

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evririo.kutils.extention.parseOrNull
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.projects.Constants
import com.evririo.projects.page.news.StickyViewHolder
import com.evririo.projects.page.news.showFileIcons
import mobile.nl.appstudio.bamsafety.R
import java.text.DateFormat

/**
 * An agenda row. With stickyDate its date stays in sight while the row scrolls off the top.
 */
class CalendarViewHolder(view: View, private val stickyDate: Boolean) : StickyViewHolder(view) {
    private val date: TextView = view.findViewById(R.id.calendar_date)
    private val title: TextView = view.findViewById(R.id.calendar_title)
    private val subtitle: TextView = view.findViewById(R.id.calendar_subtitle)
    private val icons: LinearLayout = view.findViewById(R.id.calendar_list_ic_layout)

    override val stickyView: View? get() = date.takeIf { stickyDate }

    fun bind(item: KJsonObject) {
        date.text = formatDate(item.optString("date"))
        title.text = item.optString("title")
        subtitle.text = item.optString("subtitle", item.optString("location"))
        subtitle.setGoneIfEmpty()
        icons.showFileIcons(item)
    }
}

/**
 * A server date (Constants.INPUT_DATE_FORMAT) in the user's format; text that does not parse is
 * returned as it is.
 */
fun formatDate(date: String): String =
    Constants.INPUT_DATE_FORMAT.parseOrNull(date)?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) } ?: date
