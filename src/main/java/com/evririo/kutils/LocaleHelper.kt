/*
 * Keeps a chosen language code in the default shared preferences and rebuilds contexts with that
 * locale. onAttach reapplies the stored choice, and setLocale saves a new one and applies it. Both
 * return the context the caller should use from then on.
 */
package com.evririo.kutils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.preference.PreferenceManager
import java.util.Locale

/**
 * Keeps the chosen app language and applies it to contexts.
 */
object LocaleHelper {

    private const val KEY = "locale_helper_language"

    fun onAttach(context: Context): Context {
        // With no stored choice, the context is returned unchanged and the default locale is left
        // alone.
        val language = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null) ?: return context
        return apply(context, language)
    }

    fun getLanguage(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null) ?: Locale.getDefault().language

    fun setLocale(context: Context?, language: String): Context? {
        if (context == null) return null
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, language).apply()
        return apply(context, language)
    }

    @Suppress("DEPRECATION")
    private fun apply(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // From API 24 a new configured context is returned; older versions update the given
        // context's resources in place and return that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return context.createConfigurationContext(config)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context
    }
}
