/*
 * Exposes single shared-preferences entries as delegated properties. The runtime type of the value
 * picks the typed getter or setter, and the preferences object is fetched lazily on first use. The
 * helper object finds default or named preferences and supplies zero-like defaults per type.
 */
package com.evririo.kutils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property stored in [SharedPreferences] under [key], typed by its default value.
 */
open class PreferenceDelegate<T> protected constructor(provider: () -> SharedPreferences, private val key: String,
                                                       private val default: T) : ReadWriteProperty<Any?, T> {

    /**
     * Wraps an existing preferences object in a provider that just returns it.
     */
    constructor(prefs: SharedPreferences, key: String, default: T) : this({ prefs }, key, default)

    /**
     * The provider runs once, on the first get or set.
     */
    private val prefs by lazy(provider)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(prefs) {
        // Dispatch is on the default, not on the stored value, so a null default matches no branch
        // and throws.
        when (default) {
            is String -> getString(key, default)
            is Int -> getInt(key, default)
            is Boolean -> getBoolean(key, default)
            is Long -> getLong(key, default)
            is Float -> getFloat(key, default)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        with(prefs.edit()) {
            // Dispatch here is on the new value, so writing null or an unsupported type throws
            // before anything is stored.
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> throw IllegalArgumentException("Unsupported preference type for $key")
            }
            // apply writes asynchronously, while the in-memory preferences see the new value at
            // once.
            apply()
        }
    }
}

/**
 * A [PreferenceDelegate] whose preferences are fetched from [provider] on first access.
 */
class LazyPreferenceDelegate<T>(provider: () -> SharedPreferences, key: String, default: T) :
    PreferenceDelegate<T>(provider, key, default)

object PreferenceDelegateHelper {

    /**
     * A null name selects the app's default preferences file; any other name opens a private file
     * of that name.
     */
    fun getPreferences(context: Context, name: String?): SharedPreferences =
        if (name == null) PreferenceManager.getDefaultSharedPreferences(context)
        else context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Both the primitive and the boxed class of each type are matched, so int and Integer both
     * give 0; String has a single class.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getImplicitDefault(cls: Class<T>): T = when (cls) {
        String::class.java -> ""
        Int::class.java, Int::class.javaObjectType -> 0
        Boolean::class.java, Boolean::class.javaObjectType -> false
        Long::class.java, Long::class.javaObjectType -> 0L
        Float::class.java, Float::class.javaObjectType -> 0f
        else -> throw IllegalArgumentException("No implicit default for $cls")
    } as T

    /**
     * Returns null instead of throwing for types that have no implicit default.
     */
    inline fun <reified T> getImplicitDefault(): T? =
        try { getImplicitDefault(T::class.java) } catch (e: IllegalArgumentException) { null }
}
