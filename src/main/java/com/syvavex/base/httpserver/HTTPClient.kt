/*
 * Keeps the logged-in user's web session in one process-wide object: session and user strings,
 * password, id, VIP, guest and confirmation flags, and an HTTPUserInfo whose balance is kept
 * current. Callers fill it through the setters after log-in, and screens read the derived flags
 * such as userConfirmed. startBalanceAutorefresh runs refreshBalance on the main looper a fixed
 * number of times. Each answer that differs from the stored balance sets balanceDidChange, which
 * nothing in this class resets.
 */
package com.syvavex.base.httpserver

import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.R
import android.os.Handler
import android.os.Looper
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor

/**
 * The web session of the logged-in user, shared by every screen.
 */
class HTTPClient private constructor() {

    companion object {
        /**
         * Renames the Java getter of instance to instanceRef, so it does not clash on the JVM with
         * the explicit getInstance() below.
         */
        @get:JvmName("instanceRef")
        val instance = HTTPClient()

        @JvmStatic
        fun getInstance(): HTTPClient = instance

        /**
         * With 40 refreshes 15 s apart, the first runs at once and the last 39 × 15 = 585 s after
         * the start.
         */
        private const val BALANCE_REFRESH_MS = 15000L
        private const val BALANCE_REFRESHES = 40

        /** Asks the player to reconnect, so that the game room learns the changed balance. */
        @JvmStatic
        fun showReconnectionRequaredDialog() {
            val app = BaseApplication.instance
            val builder = Messenger.MessageBuilder()
            builder.setTitle(app.getString(R.string.MB_WARNING))
            builder.setMessage(app.getString(R.string.balance_changed_reconnect))
            builder.addOption(app.getString(R.string.cancel), null)
            // Each call on the way to forceReconnect is null-safe, so with no TCP client or
            // connection module the tap does nothing.
            builder.addOption(app.getString(R.string.reconnect)) { _, _ ->
                app.connectManager.tcpClient?.connectionModule?.forceReconnect()
            }
            Messenger.getInstance().postMessage(builder.create())
        }
    }

    /**
     * Renames the generated setter so it does not clash with the explicit setSession(String?)
     * below; the same applies to user.
     */
    @set:JvmName("assignSession")
    var session: String? = null

    @set:JvmName("assignUser")
    var user: String? = null

    private var password: String? = null
    private var userId = 0L
    private var vip = false
    var isGuestPlayer = false
    var balanceDidChange = false

    /**
     * Starts as an empty object; refreshBalance skips its update if this is null.
     */
    var currentUserInfo: HTTPUserInfo? = HTTPUserInfo()

    private var needsSignature = false

    val isEmailConfirmed: Boolean
        get() = emailConfirmed
    val isRegistrationComplete: Boolean
        get() = registrationComplete

    private var emailConfirmed = false
    private var phoneConfirmed = false
    private var registrationComplete = false

    /** Confirmed by e-mail or by phone. */
    val userConfirmed: Boolean
        get() = emailConfirmed || phoneConfirmed

    fun setSession(session: String?) {
        this.session = session
    }

    fun setUser(user: String?) {
        this.user = user
    }

    fun setPassword(password: String?) {
        this.password = password
    }

    fun setUserId(userId: Long) {
        this.userId = userId
    }

    fun setVIP(vip: Boolean) {
        this.vip = vip
    }

    fun setNeedsSignature(needsSignature: Boolean) {
        this.needsSignature = needsSignature
    }

    fun needsSignature(): Boolean = needsSignature

    fun setEmailConfirmed(confirmed: Boolean) {
        emailConfirmed = confirmed
    }

    /** The API's verification flag: "1" is verified. */
    fun setEmailConfirmed(verified: String) {
        // Any string other than "1" clears the flag.
        emailConfirmed = verified == "1"
    }

    fun setPhoneConfirmed(verified: String) {
        phoneConfirmed = verified == "1"
    }

    fun setRegistrationComplete(complete: Boolean) {
        registrationComplete = complete
    }

    fun didBalanceChange(): Boolean = balanceDidChange

    /**
     * The handler is bound to the main looper, so refreshes run on the main thread whatever thread
     * starts them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var refreshesLeft = 0
    private val balanceRefresh = object : Runnable {
        override fun run() {
            refreshBalance()
            // The pre-decrement stops the chain after exactly BALANCE_REFRESHES runs.
            if (--refreshesLeft > 0) handler.postDelayed(this, BALANCE_REFRESH_MS)
        }
    }

    /**
     * While the ticket shop is open the balance is asked for again and again; a change is noted, so that the game
     * room is joined again with it.
     */
    fun startBalanceAutorefresh() {
        // Removing the pending run first makes a second call restart the countdown instead of
        // starting a second chain.
        handler.removeCallbacks(balanceRefresh)
        refreshesLeft = BALANCE_REFRESHES
        handler.post(balanceRefresh)
    }

    fun refreshBalance() {
        AccountInteractor(NetworkClient.instance.api).statement { response, _ ->
            val value = response?.acctValue?.toFloatOrNull() ?: return@statement
            val info = currentUserInfo ?: return@statement
            // This compares a Float? with a Float, so a null stored balance counts as different
            // and the first parsed value also sets balanceDidChange.
            if (info.accountBalance != value) {
                info.accountBalance = value
                balanceDidChange = true
            }
        }
    }
}
