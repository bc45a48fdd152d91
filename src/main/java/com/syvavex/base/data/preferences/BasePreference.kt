/*
 * Subclasses keep typed values under their own keys in one private file named settings. A read
 * returns the stored value or the given default, and a write is applied in the background.
 */
package com.syvavex.base.data.preferences

import android.content.Context
import android.content.SharedPreferences
import com.syvavex.base.BaseApplication

/** A group of the app's saved settings, kept in the app's default preferences file. */
open class BasePreference {
    /**
     * It is looked up anew on each use; Android returns the same object for the same file name.
     */
    private val preferences: SharedPreferences
        get() = BaseApplication.instance.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    protected fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    protected fun saveBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    protected fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * Saving null removes the key, so getString returns null again.
     */
    protected fun saveString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    protected fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    protected fun saveInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    companion object {
        const val FILE = "settings"
    }
}
