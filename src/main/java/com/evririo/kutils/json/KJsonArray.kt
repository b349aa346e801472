package com.evririo.kutils.json

import org.json.JSONArray

/**
 * A JSON array as a list; object elements are [KJsonObject]s, array elements [KJsonArray]s.
 */
class KJsonArray() : ArrayList<Any?>() {

    constructor(json: String) : this(JSONArray(json))

    internal constructor(json: JSONArray) : this() {
        for (i in 0 until json.length()) add(fromJson(json.opt(i)))
    }

    override fun toString() = toJson(this)
}
