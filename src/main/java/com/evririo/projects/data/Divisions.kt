/*
 * Keeps the app-wide division state: the division metadata, the selected division and language,
 * and the content loaded for that selection. updateMetaAsync posts device details to the server.
 * On success, applyMeta stores the reply in memory, caches it in divisions.json and fires
 * divisionUpdateEvent; restoreMeta reloads that cache from disk. Content downloads go through
 * FileManager and set isDownloading. The local broadcast receiver registered in init clears that
 * flag, fires downloadCompleteEvent and closes any language-change dialog.
 * loadCurrentDivisionContent reads selectedDivision and selectedLanguage, so both must be set
 * before it is called.
 */
package com.evririo.projects.data

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.evririo.kutils.Event
import com.evririo.kutils.LocaleHelper
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optBoolean
import com.evririo.kutils.json.optObject
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectActivity
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.downloader.DownloadService
import com.evririo.projects.data.downloader.DownloaderIntentFilter
import com.evririo.projects.data.files.FileManager
import com.evririo.projects.page.PageFactory
import java.io.FileNotFoundException
import java.util.Locale
import kotlin.io.readText
import kotlin.io.resolve

object Divisions {
  val divisionUpdateEvent = Event<DivisionUpdateEvent>()
  val downloadCompleteEvent = Event<DownloadCompleteEvent>()

  var isReloading = false
    private set
  var isDownloading = false
    private set

  var divisionMeta = KJsonObject()
    private set

  var currentContent = DivisionContent()
    private set

  val currentMeta get() = getDivisionMeta(selectedDivision)

  var selectedDivision = -1
  var selectedLanguage = ""

  private var languageChangeDialog: ProgressDialog? = null
  var pendingLanguage: String? = null
    private set

  /**
   * Acts only on the UPDATE_COMPLETE action. Missing extras default to false, so a broadcast
   * without a success flag is reported as a failed download.
   */
  private val downloadFinishReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == "mobile.nl.appstudio.bamsafety.action.UPDATE_COMPLETE") {
        isDownloading = false
        val hasUpdated = intent.getBooleanExtra("has_updated", false)
        val success = intent.getBooleanExtra(DownloadService.EXTRA_SUCCESS, false)

        downloadCompleteEvent.call(
          DownloadCompleteEvent(
            success,
            hasUpdated
          )
        )
        languageChangeDialog?.dismiss()
        pendingLanguage = null
      }
    }
  }

  /**
   * Registration happens on the first access to this object, using the application instance, so
   * the receiver is tied to the app rather than to any one activity.
   */
  init {
    LocalBroadcastManager.getInstance(ProjectApp.INSTANCE).registerReceiver(
      downloadFinishReceiver,
      DownloaderIntentFilter()
    )
  }

  /**
   * menu.json holds an array whose first object has a "languages" list. The entry whose
   * language_code matches is chosen, or else the first entry. For example, asking for "de" when
   * only "en" and "nl" exist gives the "en" data. A missing file or malformed JSON is caught and
   * returns an empty DivisionContent.
   */
  fun loadDivisionContent(divisionId: Int, language: String): DivisionContent {
    val menuFile = AppData.getFile("$divisionId/menu.json")
    return try {
      val text = menuFile.readText()
      var json = KJsonArray(text).getObject(0)
      val languageJson = json?.getArray("languages")?.objects()?.firstOrNull { it["language_code"] == language }
        ?: json?.getArray("languages")?.objects()?.firstOrNull()
      var data = languageJson?.getArray("data")
      // When the language data is missing, the top object is also replaced with an empty one, so
      // the backgrounds and categories read from it come out empty as well.
      if (json == null || data == null) {
        Log.e(this::class.java.simpleName, "Failed to read menu json. No json: $text")
        json = KJsonObject()
      }
      if (data == null) {
        Log.e(this::class.java.simpleName, "Failed to read menu json. No data for language '$language'")
        data = KJsonArray()
      }
      DivisionContent(
        divisionId,
        json,
        data
      )
    } catch (e: Exception) {
      Log.e(Divisions::class.java.simpleName, "Failed to read menu json", e)
      DivisionContent()
    }
  }

  /**
   * Returns true only when the cached file parses. A missing file fails without logging. In every
   * case skipDivisionScreen is recomputed from whatever divisionMeta now holds, which is the
   * earlier value when reading fails.
   */
  fun restoreMeta(): Boolean {
    val file = AppData.getFile("divisions.json")
    return try {
      divisionMeta = KJsonObject(file.readText())
      true
    } catch (e: FileNotFoundException) {
      false
    } catch (e: Exception) {
      Log.e(Divisions::class.java.simpleName, "Reload Divisions Failed", e)
      false
    }.also { AppData.skipDivisionScreen = getDivisionMetas().size == 1 }
  }

  fun getDivisionMetas(): KJsonArray = divisionMeta.optArray("divisions")

  fun getAvailableLanguages(): KJsonObject = divisionMeta.optObject("languages")

  fun getHeaderImage(): String? = divisionMeta.optString("app_background")

  val hasFeedbackPage: Boolean get() = divisionMeta.optBoolean("support_email")

  fun getDivisionCategories(): KJsonArray = divisionMeta.optArray("division_categories")

  /**
   * -1 and "" mean that nothing is selected; updateLanguage checks for -1 before it starts a
   * download.
   */
  fun resetSelection() {
    selectedDivision = -1
    selectedLanguage = ""
  }

  /**
   * The new language is saved as preferred_language first. With a division selected inside a
   * ProjectActivity, content for that language is downloaded behind a progress dialog, which the
   * receiver later dismisses while clearing pendingLanguage. Otherwise the activity is recreated
   * so the new locale takes effect.
   */
  fun updateLanguage(activity: Activity?, language: String) {
    selectedLanguage = language
    LocaleHelper.setLocale(activity, language)
    PreferenceManager.getDefaultSharedPreferences(activity)
      .edit()
      .putString("preferred_language", language)
      .apply()
    if (activity is ProjectActivity && selectedDivision != -1) {
      startContentDownload(activity, selectedDivision, selectedLanguage)
      languageChangeDialog = ProgressDialog(activity).apply {
        show()
      }
      pendingLanguage = language
    } else {
      activity?.recreate()
    }
  }

  fun updateMetaAsync() {
    val request = KJsonObject(
      "app" to AppData.appId,
      "key" to AppData.key,
      "os" to "ANDROID",
      "os_version" to Build.VERSION.RELEASE,
      "version" to AppData.appVersion,
      "devicetype" to AppData.deviceType,
      "device_id" to AppData.deviceId,
      "language" to AppData.userLanguage
    )

    // Stays true until one of the two callbacks runs.
    isReloading = true

    HttpRequest(
      url = "https://api.example/gateway/divisions.php",
      postData = mapOf("json" to request.toString()),
      onSuccess = { response ->
        isReloading = false
        applyMeta(KJsonObject(response))
        divisionUpdateEvent.call(DivisionUpdateEvent(true))
      },
      onError = {
        isReloading = false
        divisionUpdateEvent.call(DivisionUpdateEvent(false))
      }
    ).execute()
  }

  /**
   * The in-memory value is set before the file is written, so getters already see the new data.
   * mkdirs covers the first write, when the directory may not exist yet.
   */
  internal fun applyMeta(divisionMeta: KJsonObject) {
    this.divisionMeta = divisionMeta
    AppData.getFile("divisions.json").apply { parentFile?.mkdirs() }.writeText(divisionMeta.toString())
    AppData.skipDivisionScreen = getDivisionMetas().size == 1
    Notifications.sendPreferencesToServer()
  }

  fun startContentDownload(context: Context, divisionId: Int, lang: String) {
    FileManager.get(divisionId, lang).update(context)
    // Set after update is called and cleared only by the completion broadcast.
    isDownloading = true
  }

  /**
   * Returns null when no division has a matching division_id.
   */
  fun getDivisionMeta(divisionId: Int) = getDivisionMetas().objects().find { it["division_id"] == divisionId }

  /**
   * Falls back to the device locale's language when no preference is stored; orEmpty turns a null
   * result into "".
   */
  fun findUserLanguage(): String {
    val prefs = PreferenceManager.getDefaultSharedPreferences(ProjectApp.INSTANCE)
    val default = Locale.getDefault().language
    return prefs.getString("preferred_language", default).orEmpty()
  }

  fun getContentDirectory(divisionId: Int) = AppData.getFile(divisionId.toString())

  fun isContentAvailable(divisionId: Int): Boolean {
    // A division counts as downloaded once its filelist.txt exists.
    return getContentDirectory(divisionId).resolve("filelist.txt").exists()
  }

  /**
   * Reads menu.json from disk on every call. An unreadable menu gives no objects, and all() on an
   * empty list is true, so that case counts as empty.
   */
  fun isContentEmpty(divisionId: Int, language: String): Boolean {
    val content = loadDivisionContent(divisionId, language)
    return content.objects().all { PageFactory.isPageEmpty(it) }
  }

  fun loadCurrentDivisionContent() {
    currentContent = loadDivisionContent(selectedDivision, selectedLanguage)
  }
}
