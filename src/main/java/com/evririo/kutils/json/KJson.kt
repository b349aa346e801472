/*
 * Null-tolerant accessors on the map and list JSON types. Every function accepts a null receiver,
 * and the opt variants never return null, falling back to a default or to an empty object or
 * array.
 */
package com.evririo.kutils.json

/** get* answer null when the key is missing or of another type; opt* convert number and string, else a default. */

fun KJsonObject?.getInt(name: String): Int? = (this?.get(name) as? Number)?.toInt()

fun KJsonObject?.getString(name: String): String? = this?.get(name) as? String

fun KJsonObject?.getArray(name: String): KJsonArray? = this?.get(name) as? KJsonArray

/**
 * A number is truncated toward zero, so 2.9 gives 2. A string such as "42" is parsed, while "4.2"
 * or "x" gives the default.
 */
fun KJsonObject?.optInt(name: String, default: Int = 0): Int = when (val v = this?.get(name)) {
    is Number -> v.toInt()
    is String -> v.toIntOrNull() ?: default
    else -> default
}

fun KJsonObject?.optLong(name: String, default: Long = 0L): Long = when (val v = this?.get(name)) {
    is Number -> v.toLong()
    is String -> v.toLongOrNull() ?: default
    else -> default
}

@JvmName("optLongOf")
fun optLong(json: KJsonObject?, name: String, default: Long = 0L): Long = json.optLong(name, default)

/**
 * Numbers and booleans are turned into text, so 5 gives "5"; null and nested values give the
 * default.
 */
fun KJsonObject?.optString(name: String, default: String = ""): String = when (val v = this?.get(name)) {
    is String -> v
    is Number, is Boolean -> v.toString()
    else -> default
}

/**
 * Only exactly "true" or "false" parses, so "TRUE" or "1" gives the default.
 */
fun KJsonObject?.optBoolean(name: String, default: Boolean = false): Boolean = when (val v = this?.get(name)) {
    is Boolean -> v
    is String -> v.toBooleanStrictOrNull() ?: default
    else -> default
}

fun KJsonObject?.optArray(name: String): KJsonArray = getArray(name) ?: KJsonArray()

fun KJsonObject?.optObject(name: String): KJsonObject = this?.get(name) as? KJsonObject ?: KJsonObject()

fun KJsonArray?.getObject(index: Int): KJsonObject? = this?.getOrNull(index) as? KJsonObject

fun KJsonArray?.optObject(index: Int): KJsonObject = getObject(index) ?: KJsonObject()

/**
 * Skips elements that are not objects rather than failing.
 */
fun KJsonArray?.objects(): List<KJsonObject> = this?.filterIsInstance<KJsonObject>() ?: emptyList()

val KJsonArray.objects: List<KJsonObject>
    get() = objects()
