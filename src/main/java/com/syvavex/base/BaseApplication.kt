package com.syvavex.base

import android.app.Activity
import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.ijsbrandslob.appirater.Appirater
import com.squareup.picasso.Picasso
import com.sebbia.utils.Log
import com.sebbia.utils.MessageBox
import com.sebbia.utils.UDID
import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.model.TableOptions
import com.syvavex.base.support.WebViewActivity
import com.syvavex.base.ui.dialogs.RatingDialog
import com.syvavex.base.utils.Sharing

/**
 * The application of every game built on this base. A game's subclass is the one named in the manifest; it
 * supplies its table options, its screens and its model factory.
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

    val connectManager: ConnectManager
        get() = ConnectManager.instance

    /** Whether the game server is told the app's language before the login packet. */
    open val isNeedSendLocaleToSerever: Boolean = true

    /** Whether moves travel as plain text instead of in the encoded move format. */
    open val isExtendedMoveCommand: Boolean = false

    /** The help screen; it takes WebViewActivity's extras. */
    open val helpActivityClass: Class<out Activity> = WebViewActivity::class.java

    open val sharingHelperClass: Class<out Sharing.SharingHelper> = Sharing.SharingHelper::class.java

    /** The game's screen, opened when the player sits down at a table. */
    abstract val gameActivityClass: Class<out Activity>?

    /** The game's create-table screen, a BaseCreateTableActivity. */
    abstract val createTableActivityClass: Class<out Activity>

    /** The game's own table options, read from the table packets through their (DataInputStream) constructor. */
    abstract fun getTableOptionsClass(): Class<out TableOptions>

    /** Whether the tournament room entered is the accelerated one, whose tables take its rules. */
    open fun getAccTournament(): Boolean = false

    fun isLogEnabled(): Boolean = Log.LOG_ENABLED

    override fun onCreate() {
        super.onCreate()
        current = this
        FirebaseApp.initializeApp(this)
        MessageBox.init(this)
        UDID.init(this)
        // Picasso's own start-up provider is in its library manifest, which is not merged here; a host that
        // starts the application again in one process keeps the first instance
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).build()) }
        Appirater.setPrompt { context, appirater -> showRatingPrompt(context, appirater) }
    }

    /** The rating dialog, once enough games were won; any answer is kept, so it is asked once. */
    private fun showRatingPrompt(context: Context, appirater: Appirater) {
        val activity = context as? BaseActivity ?: return
        if (activity.isFinishing) return
        RatingDialog.Builder(activity)
            .title(getString(R.string.rate_message, getString(R.string.app_name)))
            .onRatingChanged { _, _ -> appirater.answered() }
            .build()
            .also { dialog -> dialog.setOnDismissListener { appirater.answered() } }
            .show()
    }
}
