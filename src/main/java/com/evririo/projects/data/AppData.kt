package com.evririo.projects.data

import android.os.Build
import androidx.preference.PreferenceManager
import com.evririo.kutils.Event
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp
import java.io.File
import java.util.UUID
import mobile.nl.appstudio.bamsafety.R

object AppData {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ProjectApp.INSTANCE)

    /** Called with true on login and false on logout. */
    val loginChangeEvent = Event<Boolean>()

    /** The logged-in user's e-mail, "" when logged out. */
    var email: String = prefs.getString("login_email", "").orEmpty()
        private set

    val isLoggedIn get() = email.isNotEmpty()

    var skipDivisionScreen = false

    val appId: String get() = ProjectApp.INSTANCE.getString(R.string.app_id)

    val key = "bamsafety-android"

    val appVersion: String
        get() = ProjectApp.INSTANCE.run { packageManager.getPackageInfo(packageName, 0).versionName } ?: ""

    val deviceType: String
        get() = if (ProjectApp.INSTANCE.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

    val deviceId: String by lazy {
        prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    val userLanguage get() = Divisions.findUserLanguage()

    /** A gateway request: the app and device fields every gateway takes, then [fields]. */
    fun request(vararg fields: Pair<String, Any?>) = KJsonObject(
        "app" to appId,
        "key" to key,
        "os" to "ANDROID",
        "os_version" to Build.VERSION.RELEASE,
        "version" to appVersion,
        "devicetype" to deviceType,
        "device_id" to deviceId,
        *fields
    )

    fun login(email: String) {
        prefs.edit().putString("login_email", email).apply()
        this.email = email
        loginChangeEvent.call(true)
    }

    /** Forgets the login here and on the server, then reloads the divisions. */
    fun logout() {
        prefs.edit().remove("login_email").apply()
        email = ""
        loginChangeEvent.call(false)
        HttpRequest(
            url = "https://api.example/gateway/login.php",
            postData = mapOf("json" to request("logout" to true).toString()),
            onSuccess = { Divisions.updateMetaAsync() }
        ).execute()
    }

    /** Re-reads the stored login, e.g. after the app was in the background. */
    fun reload() {
        val wasLoggedIn = isLoggedIn
        email = prefs.getString("login_email", "").orEmpty()
        if (wasLoggedIn != isLoggedIn) loginChangeEvent.call(isLoggedIn)
    }

    fun getFile(path: String) = File(ProjectApp.contentDir, path)

    fun getFilePath(path: String): String = getFile(path).absolutePath

    /** The entry's own image, else the file of its first image item; null when it has none. */
    fun getThumbnailPath(entry: KJsonObject): String? {
        val image = entry.optString("image").ifEmpty {
            entry.optArray("data").objects().firstOrNull { it["content_type"] == "image" }.optString("file")
        }
        return if (image.isEmpty()) null else getFilePath(image)
    }
}
