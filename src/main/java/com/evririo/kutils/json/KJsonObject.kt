/*
 * Converts org.json trees into plain Kotlin collections and back. fromJson turns nested objects
 * and arrays into the map and list types and JSON null into Kotlin null. toJson writes maps,
 * iterables, numbers and booleans as JSON and quotes anything else as a string.
 */
package com.evririo.kutils.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON object as an ordered map; parsing throws [org.json.JSONException] on bad text.
 */
class KJsonObject() : LinkedHashMap<String, Any?>() {

    constructor(json: String) : this(JSONObject(json))

    constructor(vararg pairs: Pair<String, Any?>) : this() {
        putAll(pairs)
    }

    internal constructor(json: JSONObject) : this() {
        // Keys are inserted in the order org.json returns them.
        json.keys().forEach { put(it, fromJson(json.opt(it))) }
    }

    override fun toString() = toJson(this)
}

internal fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> KJsonObject(value)
    is JSONArray -> KJsonArray(value)
    JSONObject.NULL -> null
    else -> value
}

internal fun toJson(value: Any?): String = when (value) {
    null -> "null"
    is Map<*, *> -> value.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + toJson(it.value) }
    is Iterable<*> -> value.joinToString(",", "[", "]") { toJson(it) }
    is Number -> JSONObject.numberToString(value)
    is Boolean -> value.toString()
    else -> JSONObject.quote(value.toString())
}
