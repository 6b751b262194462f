/*
 * Stores and applies the app's interface language. On API 33 and above the choice lives in the
 * system LocaleManager; below that it is kept in shared preferences and applied by wrap whenever a
 * context is attached, so set recreates the activity to make wrap run again. Every call to set
 * also raises a one-shot flag that consumeReopenSettings reads once and then clears.
 */
package ro.lorrevel.messenger.i18n

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import java.util.Locale

/**
 * Limba aplicației. Pe Android 13+ delegăm la
 * LocaleManager (persistat de sistem); pe versiuni mai vechi salvăm singuri și
 * re-aplicăm la atașarea contextului.
 */
object AppLanguage {
    private const val PREFS = "fir_prefs"
    /**
     * An empty tag stands for the system language, both in storage and in Option.SYSTEM.
     */
    private const val KEY = "app_language" // "" = sistem, "en", "ro"
    private const val KEY_REOPEN = "app_language_reopen_settings"

    enum class Option(val tag: String) { SYSTEM(""), EN("en"), RO("ro") }

    fun current(context: Context): Option {
        val tag = if (Build.VERSION.SDK_INT >= 33) {
            // Only the language of the first locale counts, so a stored "ro-RO" reads as "ro".
            context.getSystemService(LocaleManager::class.java)!!.applicationLocales
                .let { if (it.isEmpty) null else it[0]?.language }.orEmpty()
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        }
        // An empty tag, or a tag that matches no option such as "fr", falls back to SYSTEM.
        return Option.values().firstOrNull { it.tag == tag && tag.isNotEmpty() } ?: Option.SYSTEM
    }

    fun set(activity: Activity, option: Option) {
        // The flag is written synchronously before the language change, so it is already stored
        // when the recreated activity reads it.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REOPEN, true)
            .commit()
        if (Build.VERSION.SDK_INT >= 33) {
            activity.getSystemService(LocaleManager::class.java)!!.applicationLocales =
                if (option == Option.SYSTEM) LocaleList.getEmptyLocaleList()
                else LocaleList.forLanguageTags(option.tag)
        } else {
            // commit rather than apply, so wrap reads the new tag during recreate.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, option.tag).commit()
            // Persistă limba ÎNAINTE de recreate.
            activity.recreate()
        }
    }

    fun consumeReopenSettings(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This returns true at most once after each set: the first read removes the flag.
        val pending = prefs.getBoolean(KEY_REOPEN, false)
        if (pending) prefs.edit().remove(KEY_REOPEN).apply()
        return pending
    }

    /** Pe SDK < 33, aplică limba salvată contextului dat. */
    fun wrap(base: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return base
        val tag = base.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        if (tag.isEmpty()) return base
        val locale = Locale.forLanguageTag(tag)
        // This also changes the process-wide default locale, not just the returned context.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
