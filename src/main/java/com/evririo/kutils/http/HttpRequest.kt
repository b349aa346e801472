/*
 * Sends the form fields as a UTF-8 url-encoded POST. execute starts a new thread that calls send,
 * then posts the body text or the exception to the main looper for onSuccess or onError.
 */
package com.evririo.kutils.http

import android.os.Handler
import android.os.Looper
import com.evririo.kutils.extention.checkResponseCode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A POST of URL-encoded form fields, run on a background thread; the callbacks run on the main thread.
 */
class HttpRequest(
    val url: String,
    val postData: Map<String, String> = emptyMap(),
    val connectionTimeout: Int = 15 * 1000,
    val readTimeout: Int = 15 * 1000,
    val onError: (Exception) -> Unit = {},
    val onSuccess: (String) -> Unit = {}
) {

    fun execute() {
        Thread {
            val handler = Handler(Looper.getMainLooper())
            try {
                val response = send()
                handler.post { onSuccess(response) }
            } catch (e: Exception) {
                // Any exception, including a non-2xx status from checkResponseCode, reaches
                // onError on the main thread.
                handler.post { onError(e) }
            }
        }.start()
    }

    private fun send(): String {
        // Each key and value is encoded separately, so a=1 and b="x y" give a=1&b=x+y.
        val body = postData.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = connectionTimeout
            connection.readTimeout = readTimeout
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            // The exact byte length is declared up front, so the body is streamed without
            // buffering.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            connection.checkResponseCode()
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Disconnects after success or failure alike.
            connection.disconnect()
        }
    }
}
