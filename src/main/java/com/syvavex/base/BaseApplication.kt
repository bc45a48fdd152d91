package com.syvavex.base

import android.app.Application
import com.google.firebase.FirebaseApp
import com.sebbia.utils.Log
import com.sebbia.utils.MessageBox
import com.sebbia.utils.UDID

/**
 * The application of every game built on this base. A game's subclass is the one named in the manifest.
 */
abstract class BaseApplication : Application() {

    companion object {
        private var current: BaseApplication? = null

        @get:JvmName("instanceRef")
        val instance: BaseApplication
            get() = current!!

        @JvmStatic
        fun getInstance(): BaseApplication = instance
    }

    /** The game server port to use instead of the one the login hands out; 0 keeps the server's. */
    open val testGamePort: Int = 0

    fun isLogEnabled(): Boolean = Log.LOG_ENABLED

    override fun onCreate() {
        super.onCreate()
        current = this
        FirebaseApp.initializeApp(this)
        MessageBox.init(this)
        UDID.init(this)
    }
}
