/*
 * Provides search predicates of the (item, query) shape that SearchableAdapter.searchPredicate
 * takes. Each one tests the query as a case-insensitive substring of chosen text fields.
 */
package com.evririo.projects.page

import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optString

/** Search predicates over JSON items: a case-insensitive "contains" on their text fields. */
object JsonSearchHelper {

    /**
     * True when any of the texts holds the query, e.g. "fire" matches "Fire drill".
     */
    private fun matches(query: String, vararg texts: String) = texts.any { it.contains(query, ignoreCase = true) }

    /**
     * Also matches when any object in the item's data array has the query in its text or title, so
     * a hit inside an entry's sections finds the entry.
     */
    fun contentSearchPredicate(): (KJsonObject, String) -> Boolean = { item, query ->
        matches(query, item.optString("title"), item.optString("subtitle"), item.optString("text")) ||
                item.optArray("data").objects().any { matches(query, it.optString("text"), it.optString("title")) }
    }

    fun safieSearchPredicate(): (KJsonObject, String) -> Boolean = { item, query ->
        matches(query, item.optString("title"), item.optString("name"), item.optString("body"), item.optString("description"))
    }
}
