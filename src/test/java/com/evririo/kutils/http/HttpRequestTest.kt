/*
 * Checks HttpRequest against a backend that Backend.start starts before each test. Each test posts
 * a request, and the main looper is pumped until a callback stores a result. That callback must
 * have run on the main thread.
 */
package com.evririo.kutils.http

import android.os.Looper
import backend.Backend
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException

/** Idles the main looper until [done] holds; fails after [timeoutMs]. */
fun awaitMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "no callback within $timeoutMs ms" }
        // The paused main looper runs queued callbacks only when idled here. The sleep gives the
        // request thread time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {
    private var result: Any? = null
    private var onMain = false

    @Before
    fun start() = Backend.start()

    private fun post(url: String, data: Map<String, String>): Any? {
        HttpRequest(url, data,
            onError = { onMain = Looper.myLooper() == Looper.getMainLooper(); result = it },
            onSuccess = { onMain = Looper.myLooper() == Looper.getMainLooper(); result = it }).execute()
        awaitMain { result != null }
        assertTrue(onMain)
        return result
    }

    @Test
    fun successDeliversTheBodyWithFieldsUrlEncoded() {
        // The characters +, & and = would split or alter form fields unless URL-encoded, so
        // getting the same email back shows the encoding worked.
        val email = "a+b&c=d@x.example"
        val body = post("https://api.example/gateway/login.php",
            mapOf("json" to KJsonObject("device_id" to "http-test", "email" to email).toString())) as String
        assertEquals(email, KJsonObject(body).optString("email"))
    }

    @Test
    fun httpErrorGoesToOnError() {
        val error = post("https://api.example/gateway/divisions.php", mapOf("json" to "no json")) as IOException
        // The error message must carry the HTTP status, 400 here.
        assertTrue(error.message, error.message!!.contains("400"))
    }
}
