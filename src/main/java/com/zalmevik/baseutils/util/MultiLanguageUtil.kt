/*
 * Turns the stored language code into a Locale and applies it. attach() applies it to each
 * activity's context and setConfiguration() to the application's resources.
 */
package com.zalmevik.baseutils.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.zalmevik.baseutils.Common
import java.util.Locale

/** Applies the language chosen in languageType ("" = the system's). */
object MultiLanguageUtil {

    fun getConfigLocale(): Locale = localeOf(languageType) ?: systemLocale()

    /**
     * Read from the system resources, which setConfiguration() does not change.
     */
    private fun systemLocale(): Locale = Resources.getSystem().configuration.locales[0] ?: Locale.getDefault()

    /**
     * Case is ignored. "zh_TW" gives Traditional Chinese, "pt_br" gives Locale("pt", "BR") and
     * "en" gives Locale("en").
     */
    private fun localeOf(type: String): Locale? = when (type.lowercase()) {
        "" -> null
        "zh_cn" -> Locale.SIMPLIFIED_CHINESE
        "zh_tw" -> Locale.TRADITIONAL_CHINESE
        else -> type.split("_").let { if (it.size > 1) Locale(it[0], it[1].uppercase()) else Locale(it[0]) }
    }

    /** Sets the chosen locale as the default and on the application's resources. */
    @Suppress("DEPRECATION")
    fun setConfiguration() {
        val locale = getConfigLocale()
        Locale.setDefault(locale)
        val res = Common.context.resources
        // A copy, so the resources' current configuration is not edited in place before
        // updateConfiguration.
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        res.updateConfiguration(config, res.displayMetrics)
    }

    /** A context whose resources use the chosen language (for Activity.attachBaseContext). */
    fun attach(base: Context): Context {
        // Following the system leaves the context unchanged.
        val locale = localeOf(languageType) ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
