package com.evririo.projects.data

import android.util.SparseArray
import android.util.SparseIntArray
import com.evririo.kutils.extention.parseOrNull
import com.evririo.kutils.extention.set
import com.evririo.kutils.extention.values
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optObject
import com.evririo.kutils.json.optString
import com.evririo.projects.Constants

/**
 * Parsed menu of one division. The no-argument form is the empty fallback (division 0) used when a
 * menu cannot be read.
 */
class DivisionContent(val divisionId: Int, val json: KJsonObject, val data: KJsonArray) {
  constructor() : this(0, KJsonObject(), KJsonArray())

  val backgrounds = json.optArray("backgrounds")
  val newsCategories = json.optArray("categories")

  val safieCategories = json.optArray("safies.companies")
  val safieSettings = json.optObject("safies.settings")
  val safieData = json.optArray("safies.data")

  val voteFrom = Constants.INPUT_DATE_FORMAT.parseOrNull(safieSettings.optString("datefrom"))
  val voteTill = Constants.INPUT_DATE_FORMAT.parseOrNull(safieSettings.optString("datetill"))

  fun objects() = data.objects()

  private val flatData = SparseArray<KJsonObject>()
  private val menuIds = SparseIntArray()

  init {
    // Walks the json recursively through the 'data' array of each object.
    // Every entry is indexed by these properties:
    // menu_id      - references the menu id of this json Entry
    // content_id   - references the content id of this json Entry
    //
    // The menu_id of the nearest enclosing menu (0 at the top) is stored as the parent menu of
    // each content_id.
    var menuId = 0
    fun walk(collection: Iterable<KJsonObject>) {
      val parentMenuId = menuId
      collection.forEach { entry ->
        menuId = parentMenuId
        // Now, first, store this json
        entry.getInt("menu_id")?.let { menuId = it; flatData[it] = entry }
        entry.getInt("content_id")?.let {
          // Only set this element, if we did not set any element before.
          // This way, first entries win.
          if (flatData[it] == null) {
            flatData[it] = entry
            menuIds[it] = menuId
          }
        }
        // And keep walking
        entry.getArray("data")?.objects()?.let { walk(it) }
      }
    }
    walk(data.objects())
    // Runs after the walk so each stored entry gets "thumb" exactly once. A missing thumbnail is
    // stored as an empty string.
    flatData.values().forEach {
      it["thumb"] = AppData.getThumbnailPath(it) ?: ""
    }
  }

  fun findById(id: Int) = flatData[id]
  /**
   * Unknown content ids give 0, the SparseIntArray default.
   */
  fun findParentMenuId(contentId: Int) = menuIds[contentId]

  /**
   * Entries come out in ascending id order, not in walk order.
   */
  fun getAll() = (0 until flatData.size()).map { flatData.valueAt(it) }

  /**
   * Matches the exact string "Yes" only.
   */
  fun getArchive() = getAll().filter { it.optString("archive") == "Yes" }
}
