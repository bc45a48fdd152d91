/*
 * Base for the app's screens that ties each one to the shared connection state and sends the user
 * to the login screen when the connection is lost. On resume an activity registers a connection
 * listener under a key built from itself and records itself as the foreground activity; on pause
 * it clears that record if it still points to itself. A connected state stops the reconnection
 * timer and calls the onAfterConnect hook. A reconnect state starts a timer that retries the
 * connection and shuts it down when time runs out. A disconnected state clears the HTTP session
 * and user and opens LoginActivity.
 */
package com.syvavex.base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.domain.managers.AnalyticsManager
import com.syvavex.base.game.model.ConnectionStateModel.OnChangeConnectionStateListener
import com.syvavex.base.game.model.ConnectionStateModel.STATE
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.syvavex.base.utils.ReconnectionUtils
import com.syvavex.base.utils.ReconnectionUtils.ReconnectionEvents
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.lang.ref.WeakReference
import java.util.LinkedList

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Taken from the application singleton when the activity is constructed, so every activity
     * shares the same connection manager and state model.
     */
    val connectManager = BaseApplication.getInstance().connectManager
    private val connectionStateModel = connectManager.stateModel
    private val reconnectionUtils = ReconnectionUtils()

    /**
     * Set by switchToLoginScreen and cleared by switchToLogin; onResume checks it so an activity
     * that was not in front when asked still goes to login once it resumes.
     */
    private var needSwitchToLoginScreen = false
    /**
     * Reassigned on every onResume; the map key depends only on this instance, so each new
     * listener replaces the previous entry instead of adding another.
     */
    private lateinit var listener: OnChangeConnectionStateListener

    /**
     * Builds a new ActivityNavigator on every access.
     */
    val navigator: ActivityNavigator
        get() = ActivityNavigator(this)

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    protected lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    /**
     * Fired by the currentActivity setter in the companion: appear with the new activity,
     * disappear when it becomes null.
     */
    interface OnCurrentActivityChangedListener {
        fun onActivityDidAppear(currentActivity: AppCompatActivity)
        fun onActivityDidDisappear()
    }

    abstract fun isAuthorizationRequires(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFormat(PixelFormat.RGBA_8888)
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Remote config and analytics are set up after the window format and volume stream are
        // configured.
        getFirebaseRemoteConfigInstance()
        getAnalyticsInstance()
    }

    private fun setConnectionStateListener() {
        listener = object : OnChangeConnectionStateListener {
            override fun onStateUpdate(state: STATE) {
                // States other than the three listed are ignored.
                when (state) {
                    STATE.CONNECTED_STATE -> {
                        hideReconnectionDialog()
                        onAfterConnect()
                    }
                    STATE.RECONNECT_STATE -> {
                        FirebaseCrashlytics.getInstance().log("BaseActivity RECONNECT_STATE : launchReconnection")
                        launchReconnection()
                    }
                    STATE.DISCONNECTED_STATE -> switchToLogin()
                    else -> {}
                }
            }
        }

        // The model keeps only a weak reference; this activity holds the strong one.
        connectionStateModel.listeners["ConnectionStateModel_listener" + this] = WeakReference(listener)
    }

    private fun unBind() {
        connectionStateModel.listeners.remove("ConnectionStateModel_listener" + this)
    }

    private fun getFirebaseRemoteConfigInstance() {
        // Local XML defaults are set first so values exist before any fetch; fetch(0) allows no
        // cache interval, and the fetched values take effect only after activate() succeeds.
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance().also {
            it.setDefaultsAsync(R.xml.remote_config_defaults)
            // Passing the activity scopes the completion listener to this activity's lifecycle.
            it.fetch(0).addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    firebaseRemoteConfig.activate()
                }
            }
        }
    }

    private fun getAnalyticsInstance() {
        // Stored in the companion, so the last activity created sets the instance every activity
        // uses; logEvent does nothing while it is null.
        analyticsManager = AnalyticsManager.getInstance(application)
    }

    fun logEvent(eventName: String) {
        analyticsManager?.logEvent(eventName)
    }

    override fun onResume() {
        super.onResume()
        setConnectionStateListener()
        // Assigning through the companion setter notifies every OnCurrentActivityChangedListener.
        currentActivity = this
        if (needSwitchToLoginScreen) {
            switchToLogin()
        }
    }

    override fun onPause() {
        // Compared first so that pausing does not clear a different activity that has already
        // become current.
        if (currentActivity == this) {
            currentActivity = null
        }
        super.onPause()
    }

    open fun onAfterConnect() {
        //Override when needed
    }

    /**
     * Only stops the reconnection timer here; subclasses may override it to also hide their own
     * UI.
     */
    open fun hideReconnectionDialog() {
        reconnectionUtils.stopReconnectionTimer()
    }

    open fun launchReconnection() {
        reconnectionUtils.getReconnectionTimer(object : ReconnectionEvents {
            override fun onReconnect() {
                connectManager.attemptToReconnect()
            }

            override fun onTick(remainSeconds: Int) {}

            /** The window ended with no room: the session is lost. */
            override fun onFinish() {
                reconnectionUtils.stopReconnectionTimer()
                connectManager.tcpClient?.connectionModule?.shutdownConnection()
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // After each configuration change, orientation is forced back to sensor landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    open fun switchToLogin() {
        FirebaseCrashlytics.getInstance().log("switchToLogin in BaseActivity")
        this.needSwitchToLoginScreen = false
        val loginIntent = Intent(this, LoginActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and removes
        // activities above it; the extra asks the login screen to show disconnect information.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(IS_NEEDED_TO_SHOW_DISCONNECT_INFO, true)
        // The session and user are cleared before login starts, and this activity then finishes.
        resetUserAndSession()
        startActivity(loginIntent)
        finish()
    }

    private fun resetUserAndSession() {
        val httpClient = HTTPClient.getInstance()
        httpClient.session = null
        httpClient.user = null
    }

    fun switchToLoginScreen() {
        this.needSwitchToLoginScreen = true
        // If this activity is current, switchToLogin clears its flag at once; otherwise the flag
        // stays set until its onResume.
        currentActivity?.switchToLogin()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener, stops any reconnection timer and closes the ticket purchase
        // connection.
        unBind()
        hideReconnectionDialog()
        TicketPurchase.getInstance().closeConnection()
    }

    companion object {
        // Changing the foreground activity notifies every registered listener.
        @JvmStatic
        var currentActivity: BaseActivity? = null
            private set(activity) {
                field = activity

                // Reads the new value through the getter, so a non-null activity triggers
                // onActivityDidAppear and null triggers onActivityDidDisappear.
                if (currentActivity != null) {
                    for (listener in listeners) {
                        listener.onActivityDidAppear(activity as AppCompatActivity)
                    }
                } else {
                    for (listener in listeners) {
                        listener.onActivityDidDisappear()
                    }
                }
            }
        /**
         * A LinkedList allows duplicates: a listener added twice is called twice, and remove drops
         * only its first occurrence.
         */
        private val listeners = LinkedList<OnCurrentActivityChangedListener>()
        @JvmStatic
        var analyticsManager: AnalyticsManager? = null
        const val IS_NEEDED_TO_SHOW_DISCONNECT_INFO = "is_needed_to_show_disconnect_info"
        const val CUR_TCP_CLIENT_ID = "com.syvavex.base.cur_tcp_client_id"

        @JvmStatic
        fun addOnCurrentActivityChangedListener(listener: OnCurrentActivityChangedListener) {
            listeners.add(listener)
        }

        @JvmStatic
        fun removeOnCurrentActivityChangedListener(listener: OnCurrentActivityChangedListener) {
            listeners.remove(listener)
        }
    }
}
