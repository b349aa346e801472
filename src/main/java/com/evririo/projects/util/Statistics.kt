/*
 * Posts an event name and its named values, wrapped by AppData.request, as the json form field. A
 * failure is only logged, and nothing is returned to the caller.
 */
package com.evririo.projects.util

import android.util.Log
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.projects.data.AppData

/** Sends each event with its values to the backend. */
object Statistics {
    fun addValue(name: String, vararg values: Pair<String, Any?>) {
        val request = AppData.request("event" to name, "values" to KJsonObject(*values))

        HttpRequest(
            url = "https://api.example/gateway/statistics.php",
            postData = mapOf("json" to request.toString()),
            onError = { Log.e(Statistics::class.java.simpleName, "Failed to send '$name'", it) }
        ).execute()
    }
}
