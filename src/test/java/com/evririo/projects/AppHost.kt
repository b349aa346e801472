package com.evririo.projects

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evririo.projects.data.downloader.DownloadService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Plays the host's part under Robolectric: Robolectric records startActivity and startService
 * without running them, so this launches the activities and runs the services the app starts,
 * and idles the main looper until the screen settles.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val activities = mutableListOf<ActivityController<out Activity>>()

    /** The device is on Wi-Fi (Robolectric's default network is mobile data). */
    fun useWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): T {
        // A device has been up a while; Robolectric's clock starts at 100 ms, inside the app's 350 ms page-change guard.
        if (SystemClock.uptimeMillis() < 1_000) ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // The started activity gets its own copy of the intent, as on a device.
        val controller = Robolectric.buildActivity(activity, intent?.let(::Intent)).setup()
        activities += controller
        return controller.get()
    }

    /** Runs what the app started and idles the main looper until nothing is pending, or the timeout. */
    fun settle(timeoutMs: Long = 30_000) {
        val shadowApp = shadowOf(app)
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        var quietSince = System.currentTimeMillis()
        var quietUptime = SystemClock.uptimeMillis()
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(100))
            var busy = DownloadService.isRunning() || serviceQueues.any { !it.isIdle }
            shadowApp.nextStartedService?.let { startService(it); busy = true }
            shadowApp.nextStartedActivity?.let { intent ->
                Class.forName(intent.component!!.className).let { launch(it.asSubclass(Activity::class.java), intent) }
                busy = true
            }
            activities.removeAll { it.get().isFinishing.also { f -> if (f) it.pause().stop().destroy() } }
            if (busy || !looper.isIdle) { quietSince = System.currentTimeMillis(); quietUptime = SystemClock.uptimeMillis() }
            // Quiet in real time (background threads) and in the app's clock (its delayed posts).
            else if (System.currentTimeMillis() - quietSince > 1_500 && SystemClock.uptimeMillis() - quietUptime > 1_500) return
            Thread.sleep(20)
        }
    }

    /** An IntentService handles its intent on its own worker thread, as on a device. */
    private fun startService(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
        val service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
        // Until its worker takes the intent, the service has not begun: its queue counts as busy.
        if (service is android.app.IntentService) serviceQueues += (android.app.IntentService::class.java.getDeclaredField("mServiceLooper")
                .apply { isAccessible = true }.get(service) as Looper).queue
    }

    private val serviceQueues = mutableListOf<android.os.MessageQueue>()

    val top: Activity get() = activities.last().get()

    /** The texts of the visible TextViews of the top activity, in layout order. */
    fun visibleTexts(view: View = top.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(file: File) {
        val view = top.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
