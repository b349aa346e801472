/*
 * Keeps the set of ids the user has voted for and stores it in a preference as a comma-joined
 * string. It limits votes with the division content's "maxvotes" setting and a from/till voting
 * window. castVote posts user and device details as JSON. When the reply has code "OK" and "liked"
 * true, it records the id, saves the string, updates the cached item's "likes" and reports
 * success. Every other outcome reports failure with a message for the user.
 */
package com.evririo.projects.data

import android.os.Build
import android.util.Log
import androidx.annotation.StringRes
import com.evririo.kutils.PreferenceDelegate
import com.evririo.kutils.PreferenceDelegateHelper
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optBoolean
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import mobile.nl.appstudio.bamsafety.R

object Safies {
    /**
     * This string and the votes set must change together, as castVote and clearVotes do, or a
     * restart reloads a list that differs from memory.
     */
    private var votesString: String by PreferenceDelegate(
        PreferenceDelegateHelper.getPreferences(ProjectApp.INSTANCE, null),
        "safie_votes",
        PreferenceDelegateHelper.getImplicitDefault(String::class.java)
    )

    /**
     * Filled once when the object initialises; as a set it collapses duplicate ids, so its size
     * counts distinct votes.
     */
    private val votes = HashSet<String>()

    init {
        // Stored as a comma separated list; an empty preference means no votes
        votes.addAll(votesString.split(",").filter { it.isNotEmpty() })
    }

    /**
     * Read again on each access, so it follows whichever division content is current.
     */
    val maxVotes
        get() = Divisions.currentContent.safieSettings.optInt("maxvotes")

    /**
     * Goes negative if maxvotes is below the recorded count, e.g. 3 votes with maxvotes 2 gives
     * -1.
     */
    val remainingVotes
        get() = maxVotes - votes.size


    fun canVote(): Boolean {
        return votes.size < maxVotes && isInDate()
    }

    private fun isInDate(): Boolean {
        val now = Date()
        // Voting is closed when either bound is missing, and both bounds are exclusive.
        val from = Divisions.currentContent.voteFrom ?: return false
        val till = Divisions.currentContent.voteTill ?: return false
        return now > from && now < till
    }

    fun isVoted(id: String): Boolean {
        return votes.contains(id)
    }

    fun castVote(id: String, callback: (Boolean, String?) -> Unit) {
        // An already voted id or a reached limit gets callback(false, null) and no request, so a
        // null message marks a local refusal.
        if (!votes.contains(id) && votes.size < maxVotes) {
            val json = KJsonObject(
                "safie_id" to id,
                "division_id" to Divisions.selectedDivision,
                "email" to AppData.email,
                "app" to AppData.appId,
                "key" to AppData.key,
                "device_id" to AppData.deviceId,
                "devicetype" to AppData.deviceType,
                "version" to AppData.appVersion,
                "os" to "ANDROID",
                "os_version" to Build.VERSION.RELEASE
            )

            HttpRequest(
                url = "https://api.example/gateway/likesafie.php",
                postData = mapOf(
                    "json" to json.toString()
                ),
                connectionTimeout = 10 * 1000,
                readTimeout = 5 * 1000,
                onError = { error ->
                    Log.e(javaClass.simpleName, "Error while toggling safie vote", error)
                    callback(false, getErrorMessage(error))
                },
                onSuccess = { response ->
                    val json = KJsonObject(response)
                    if (json["code"] == "OK") {
                        // An "OK" reply with "liked" false is treated as a failure with the
                        // generic unknown-error message.
                        if (json.optBoolean("liked")) {
                            votes.add(id)
                            votesString = votes.joinToString(",")
                            val likes = json.optInt("selfie_likes")
                            // Patches the matching cached entry so its count shows without a
                            // reload; if no entry has this id, only the vote is kept.
                            val safie = Divisions.currentContent.safieData.objects()
                                .firstOrNull { it.optString("id") == id }
                            if (safie != null) {
                                safie["likes"] = likes
                            }
                            callback(true, null)
                        } else {
                            Log.e(
                                javaClass.simpleName,
                                "Failed to vote for safie $id. Response: $response"
                            )
                            callback(false, getString(R.string.err_unknown))
                        }
                    } else {
                        // Any code other than "OK" is shown as a server connection error.
                        callback(false, getString(R.string.err_server_connection))
                    }
                }
            ).execute()
        } else {
            callback(false, null)
        }
    }

    /**
     * Host, socket, timeout and SSL failures count as no connection; every other exception counts
     * as a server error.
     */
    private fun getErrorMessage(e: Exception): String = when (e) {
        is UnknownHostException, is SocketException, is TimeoutException,
        is SSLException -> getString(R.string.err_no_connection)
        else -> getString(R.string.err_server_connection)
    }

    private fun getString(@StringRes id: Int): String = ProjectApp.INSTANCE.getString(id)


    /**
     * Resets memory and the stored string together; this does not touch the likes counts already
     * patched into the content.
     */
    fun clearVotes() {
        votes.clear()
        votesString = ""
    }
}
