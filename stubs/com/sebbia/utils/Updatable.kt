// Stand-in for the in-house com.sebbia.utils library (not served by any registry): something refreshed from the
// server at most once per getTimeBetweenUpdates(). performUpdate reports Int.MIN_VALUE on success.
package com.sebbia.utils

import java.io.Serializable

abstract class Updatable : Serializable {
    private var lastUpdate = 0L

    abstract fun getTimeBetweenUpdates(): Long

    abstract fun performUpdate(callback: (Int) -> Unit)

    /** Runs performUpdate when forced or when the last successful update is older than getTimeBetweenUpdates(). */
    fun update(force: Boolean = false, callback: ((Int) -> Unit)? = null) {
        if (!force && System.currentTimeMillis() - lastUpdate < getTimeBetweenUpdates()) return
        performUpdate { result ->
            if (result == Int.MIN_VALUE) lastUpdate = System.currentTimeMillis()
            callback?.invoke(result)
        }
    }
}
