/*
 * Holds one shared date-time format, year first and 24-hour, fixed to the US locale.
 */
package com.evririo.projects

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object Constants {
    val INPUT_DATE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
}
