/*
 * Keeps an in-memory list of notifications fetched from the backend, and keeps the ids the user
 * has read in the default shared preferences. sendPreferencesToServer posts the language and
 * email, replaces the whole list with the sorted response, and calls notifyChanged so registered
 * observers refresh; markRead notifies them the same way. visibleNotifications filters that list
 * again on each access against the divisions currently known.
 */
package com.evririo.projects.data

import android.database.DataSetObservable
import android.util.Log
import androidx.preference.PreferenceManager
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp

/** Notifications the backend answers to the device's preferences; read state stays on the device. */
object Notifications : DataSetObservable() {

    class Notification(val id: Int, val title: String, val message: String, val date: String, divisionId: Int, contentId: Int) :
        ContentItem(divisionId, contentId) {
        /**
         * Read state is looked up in the stored set on every access, so it changes as soon as
         * markRead has stored the id.
         */
        val unread get() = id.toString() !in readIds
    }

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ProjectApp.INSTANCE)

    private val readIds get() = prefs.getStringSet("notifications_read", emptySet())!!

    private var notifications = emptyList<Notification>()

    /** Newest first; those of divisions not in the current meta are left out. */
    val visibleNotifications
        get() = notifications.filter { it.divisionId <= 0 || Divisions.getDivisionMeta(it.divisionId) != null }

    fun markRead(notification: Notification) {
        // The stored set is replaced by a new set plus this id rather than edited in place;
        // marking an id twice leaves the set unchanged.
        prefs.edit().putStringSet("notifications_read", readIds + notification.id.toString()).apply()
        notifyChanged()
    }

    fun sendPreferencesToServer() {
        val request = AppData.request("language" to AppData.userLanguage, "email" to AppData.email)

        // On failure only a log entry is written and the previous list stays in place.
        HttpRequest(
            url = "https://api.example/gateway/notifications.php",
            postData = mapOf("json" to request.toString()),
            onError = { Log.e(Notifications::class.java.simpleName, "Failed to send preferences", it) },
            onSuccess = { response ->
                notifications = KJsonObject(response).optArray("notifications").objects().map {
                    // The sort compares the date strings as text, so the order is newest first
                    // only when the server's date format sorts lexically.
                    Notification(it.optInt("id"), it.optString("title"), it.optString("message"), it.optString("date"),
                        it.optInt("division_id"), it.optInt("content_id"))
                }.sortedByDescending { it.date }
                notifyChanged()
            }
        ).execute()
    }
}
