/*
 * Reads and writes the app's key-value settings in one private Android shared-preferences file
 * named "settings". Each getter returns its default, or null, for a missing key, and each setter
 * and remove write with apply.
 */
package env

import android.content.Context
import android.content.SharedPreferences
import app.core2.AppContext

/**
 * The app's key-value settings, kept apart from the options tree (Android shared preferences).
 */
object Settings {
    /**
     * Looked up again on each access instead of being kept in a field; Android returns the same
     * preferences instance for the same name within a process.
     */
    private val prefs: SharedPreferences
        get() = AppContext.context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Returns any stored type as text, so a stored Int 5 gives "5", where getString would throw on
     * a value that isn't a String.
     */
    fun get(key: String): String? = prefs.all[key]?.toString()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun getStringSetting(key: String): String? = getString(key)

    fun getBoolean(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)

    fun getInt(key: String, def: Int = 0): Int = prefs.getInt(key, def)

    fun getLong(key: String, def: Long = 0L): Long = prefs.getLong(key, def)

    fun putString(key: String, value: String?) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs.edit().putString(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
