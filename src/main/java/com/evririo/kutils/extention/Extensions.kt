/*
 * Standalone top-level helpers for density conversion, colors and theme attributes, system
 * services, fragments, bundles, handlers, dates and HTTP status checks; none of them share state.
 */
package com.evririo.kutils.extention

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.SparseArray
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection
import java.text.DateFormat
import java.text.ParseException
import java.util.Date
import kotlin.math.roundToInt

/**
 * Uses the system display density, so 10 at density 2.75 gives 27.5, which rounds to 28.
 */
fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()

fun dp(value: Float): Float = value * Resources.getSystem().displayMetrics.density

val Int.dp: Int
    get() = dp(this)

fun round(value: Float): Int = value.roundToInt()

/**
 * Lets `flag in mask` test that every bit of flag is set: 0b0010 in 0b0110 is true, and 0b0110 in
 * 0b0010 is false.
 */
operator fun Int.contains(flag: Int): Boolean = (this and flag) == flag

/**
 * Replaces the top byte with alpha clamped to 0..1 and scaled to 0..255, so 0.5 gives 128.
 */
fun Int.withAlpha(alpha: Float): Int = (this and 0x00FFFFFF) or ((alpha.coerceIn(0f, 1f) * 255).roundToInt() shl 24)

/**
 * Resolves references through the theme, and gives null when the attribute is not defined.
 */
private fun resolveAttr(context: Context, attr: Int): TypedValue? =
    TypedValue().takeIf { context.theme.resolveAttribute(attr, it, true) }

fun resolveThemeDimen(context: Context, attr: Int): Float =
    resolveAttr(context, attr)?.getDimension(context.resources.displayMetrics) ?: 0f

fun resolveThemeColor(context: Context, attr: Int): Int {
    val value = resolveAttr(context, attr) ?: return 0
    // A resource reference is loaded as a color; otherwise the inline data is itself the color
    // value.
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
}

fun resolveThemeColorStateList(context: Context, attr: Int): ColorStateList? {
    val value = resolveAttr(context, attr) ?: return null
    return if (value.resourceId != 0) ContextCompat.getColorStateList(context, value.resourceId) else ColorStateList.valueOf(value.data)
}

fun Context.resolveThemeDrawable(attr: Int): Drawable? {
    val value = resolveAttr(this, attr) ?: return null
    // Only resource references give a drawable; inline values give null.
    return if (value.resourceId != 0) ContextCompat.getDrawable(this, value.resourceId) else null
}

fun Context.getScreenSize(): Point =
    Point().also { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(it) }

/**
 * False when there is no active network at all.
 */
@Suppress("DEPRECATION")
fun Context.hasNetworkConnection(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

fun Activity.hideIme() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Falls back to the decor view's token when nothing has focus.
    imm.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
}

/**
 * Creates and attaches an empty bundle when the fragment has none, so later puts land in its
 * arguments.
 */
fun Fragment.createArguments(): Bundle = arguments ?: Bundle().also { arguments = it }

fun FragmentTransaction.commitNow(allowStateLoss: Boolean) {
    if (allowStateLoss) commitNowAllowingStateLoss() else commitNow()
}

operator fun SparseIntArray.set(key: Int, value: Int) = put(key, value)

operator fun Bundle.set(key: String, value: Any?) = put(key, value)

fun Bundle.put(key: String, value: Any?) {
    // Order matters: String is matched before CharSequence. A null or unsupported value stores a
    // null string under the key.
    when (value) {
        is Int -> putInt(key, value)
        is Boolean -> putBoolean(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is Double -> putDouble(key, value)
        is String -> putString(key, value)
        is CharSequence -> putCharSequence(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is Serializable -> putSerializable(key, value)
        else -> putString(key, null)
    }
}

/**
 * Values come in index order, which for SparseArray is ascending key order.
 */
fun <T> SparseArray<T>.values(): List<T> = (0 until size()).map { valueAt(it) }

fun Handler.postDelayed(delayMillis: Int, action: () -> Unit) = postDelayed(Runnable(action), delayMillis.toLong())

/**
 * Null, empty and unparsable text all give null.
 */
fun DateFormat.parseOrNull(source: String?): Date? =
    if (source.isNullOrEmpty()) null else try { parse(source) } catch (e: ParseException) { null }

@Throws(IOException::class)
fun HttpURLConnection.checkResponseCode() {
    val code = responseCode
    // Any status outside 2xx throws, with the code and message in the text.
    if (code !in 200..299) throw IOException("HTTP $code $responseMessage")
}
