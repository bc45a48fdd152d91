/*
 * Runs one account login against the game server and applies the outcome to the app. `launch`
 * builds a request from the credentials given to the constructor, sends it through
 * `LoginInteractor` and branches on the response. On success it configures the shared `HTTPClient`
 * singleton, push topics and ad status, then checks pager, bonus and registration state. Those
 * checks set fields (`host`, `port`, pager lists, bonus flags) that `onLoginComplete` later reads
 * to connect the TCP client and open follow-up screens. Every outcome is reported to the optional
 * `OnLoginListener`.
 */
package com.syvavex.base.authorization

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.GameConfig
import com.syvavex.base.Messenger
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.ads.AdManager
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.data.model.login.LoginRequest
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.network.interactors.LoginInteractor
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.httpserver.HTTPUserInfo
import com.syvavex.base.model.Player
import com.syvavex.base.pager.Challenge
import com.syvavex.base.pager.PagerMessage
import com.google.firebase.messaging.FirebaseMessaging
import com.sebbia.utils.Log
import com.sebbia.utils.MessageBox
import com.sebbia.utils.UDID
import java.net.URLEncoder

class LoginTask {
    private var context: Context
    private var login: String? = null
    private var passwd: String? = null
    private var session: String? = null

    /**
     * Selects which credential fields `requestLogin` sends; the login/password constructor leaves
     * it at 0, the plain-login branch.
     */
    private var socNetworkId: Int = 0
    private var token: String? = null
    private var tokenSecret: String? = null
    private var uuid: String? = null
    private var listener: OnLoginListener? = null
    /**
     * Read once at construction from the application's connect manager; when null,
     * `activateConnection` does nothing.
     */
    private val client: TCPClient? = BaseApplication.instance.connectManager.tcpClient
    /**
     * Filled by `setHost` and `setPort` inside `checkRegistrationComplete`, before
     * `onLoginComplete` passes them to the TCP client and the change-login screen.
     */
    private var host: String? = null
    private var port: Int = 0

    /**
     * Copied from the response; a value of -1 is what marks registration as complete.
     */
    private var tries: Int = 0
    private var registrationComplete: Boolean = false
    /**
     * Set by the check methods after a successful response and read by `launch` and
     * `onLoginComplete` to decide which screens to open.
     */
    private var hasPagerMessages: Boolean = false
    private var hasBonus: Boolean = false
    private var bonusExpiration: String? = null
    private var hasDisturb: Boolean = false
    private var disturbMessage: String? = null


    private val apiService = NetworkClient.instance.api
    private val loginInteractor = LoginInteractor(apiService)

    /**
     * Filled by `checkPager` and handed unchanged to the pager activity.
     */
    private val messages = ArrayList<PagerMessage>()
    private val challenges = ArrayList<Challenge>()

    /**
     * Sends the login request and handles the response on its callback. A null result means the
     * request failed and shows the connection dialog. Any other result is a success or a server
     * error code. The optional `callbackError` runs only for the auth error codes 22 and 23.
     */
    fun launch(callbackError: (() -> Unit)? = null) {
        listener?.onLoginStarted()
        requestLogin { result: LoginResponse? ->
            if (result == null) {
                showConnectionProblemsDialog()
            } else if ((result.code ?: 0) <= 0 && !result.session.isNullOrEmpty()) {
                val client = createClient(result)
                // The response status is passed as the flag bitmask that `getUserInfo` decodes.
                val userInfo = getUserInfo(client, result, result.status ?: 0L)
                userInfo.advLevel = result.advLevel ?: 0
                AdManager.setAdUserStatus(userInfo.advLevel)

                // Exactly one branch runs: non-VIP users, VIP users with money, and VIP users
                // without money each get a different topic set.
                if (!userInfo.isVip) {
                    BaseActivity.analyticsManager?.logEvent("player_is_registered")
                    FirebaseMessaging.getInstance().subscribeToTopic("All")
                } else if (userInfo.isMoneyPlayer) {
                    BaseActivity.analyticsManager?.logEvent("player_is_tickets")
                    FirebaseMessaging.getInstance().subscribeToTopic("All")
                    FirebaseMessaging.getInstance().subscribeToTopic("Tickets_Player")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("No_Tickets_Player")
                } else if (userInfo.isVip && !userInfo.isMoneyPlayer) {
                    BaseActivity.analyticsManager?.logEvent("player_is_vip")
                    FirebaseMessaging.getInstance().subscribeToTopic("All")
                    FirebaseMessaging.getInstance().subscribeToTopic("No_Tickets_Player")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("Tickets_Player")
                }


                if (userInfo.isMoneyPlayer) {
                    Mode.currentMode = Mode.FULL
                }

                // `checkPager` runs before the ban test, so a banned user with pager messages sees
                // the pager screen instead of the ban message box.
                val loginBanned = result.stop == "1"
                checkPager(result)
                if (loginBanned) {
                    if (hasPagerMessages) {
                        (context as BaseActivity).navigator.startPagerActivity(messages, challenges)
                    } else {
                        MessageBox.show(R.string.error, R.string.LOGIN_BANNED)
                    }
                } else {
                    // `checkRegistrationComplete` must come last because it may call
                    // `onLoginComplete`, which reads `hasBonus` set by `checkBonus`.
                    checkBonus(result)
                    checkDisturb(result)
                    checkRegistrationComplete(result)
                }
            } else {
                // For example, code 2 shows the session-expired box and 75 offers an update. Other
                // codes show a message only when `descr` is non-null, and `onLoginFailed` follows
                // in every case.
                when (result.code) {
                    2 -> MessageBox.show(R.string.error, R.string.login_session_expired)
                    75 -> showUpdateDialog(context, result.google_play)
                    else -> if (result.descr != null) {
                        MessageBox.show(
                            R.string.error,
                            if (result.code == 22 || result.code == 23) {
                                context.getString(R.string.login_error_auth)
                            } else {
                                context.getString(R.string.login_connection_error)
                            }
                        )
                        if (result.code == 22 || result.code == 23) {
                            callbackError?.invoke()
                        }
                    }
                }
                listener?.onLoginFailed()
            }
            // Called at the end of every response callback, after the success or failure handling
            // has run.
            listener?.onLoginCancelled()
        }
    }


    /**
     * Copies response data onto the client's current user info and decodes the flag bits. For
     * example, flags containing the VIP and PROMO bits give `isVip` and `isBonusTickets` true and
     * `isBadGuy` false. The VIP result is also pushed to the client.
     */
    private fun getUserInfo(
        client: HTTPClient,
        result: LoginResponse,
        loginFlags: Long
    ): HTTPUserInfo {
        val userInfo = client.currentUserInfo
        userInfo?.accountBalance = result.acctValue?.toFloat()
        userInfo?.userName = client.user
        userInfo?.isBadGuy = (loginFlags and Player.Flag.BADGUY.value) > 0
        userInfo?.isBonusTickets = (loginFlags and Player.Flag.PROMO.value) > 0
        userInfo?.isVip = (loginFlags and Player.Flag.VIP.value) > 0
        client.setVIP(userInfo?.isVip ?: false)
        userInfo?.isCanSendLogs = (loginFlags and Player.Flag.ANDRDEBUG.value) > 0
        userInfo?.uid = result.userId
        userInfo?.flags = loginFlags
        // Throws if the client has no current user info, since every earlier step only used safe
        // calls.
        return userInfo!!
    }

    /**
     * Configures the shared `HTTPClient` singleton for this session. Email confirmation and
     * registration completion are reset to false here and set again by
     * `checkRegistrationComplete`.
     */
    private fun createClient(result: LoginResponse): HTTPClient {
        val client = HTTPClient.instance
        client.setSession(result.session)
        client.setUser(result.usr)
        client.isGuestPlayer = result.isGuestPlayer == 1
        client.setPassword(passwd)
        client.setUserId(result.userId?.toLong() ?: 0L)
        // A missing `signNeeded` means no signature; any non-zero value requires one.
        if (result.signNeeded != null) {
            client.setNeedsSignature(result.signNeeded != 0)
        } else {
            client.setNeedsSignature(false)
        }
        client.setEmailConfirmed(false)
        client.setRegistrationComplete(false)
        return client
    }

    private fun showConnectionProblemsDialog() {
        showConnectionProblemsDialog(context)
        listener?.onLoginFailed()
    }

    /**
     * Builds the request with the game id, app identifier, locale string and device id, then adds
     * credentials by `socNetworkId`. An id outside the listed cases sends only the base fields.
     */
    private fun requestLogin(callback: (result: LoginResponse?) -> Unit) {
        val gameId = Game.getInstance().gameId.toString()
        val appIdentifier = Game.getInstance().appIdentifier
        val language = BaseApplication.instance.getString(R.string.locale)
        val deviceUniqueID = UDID.id()

        val loginRequest =
            LoginRequest(
                `do` = LOGIN_ACTION,
                game_id = gameId,
                app = appIdentifier,
                lang = language,
                udid = deviceUniqueID
            )

        when (socNetworkId) {
            // Plain login: password if given, otherwise the saved session
            0 -> {
                loginRequest.usr = login
                if (!TextUtils.isEmpty(passwd)) {
                    loginRequest.password = passwd
                } else {
                    loginRequest.sid = session
                }
            }
            1 -> {
                loginRequest.twittertoken = token
                loginRequest.twittersecret = tokenSecret
            }
            GUEST_ID -> {
                loginRequest.firebasetoken = token
                loginRequest.uuid = uuid
            }
            GOOGLE_ID -> loginRequest.googletokenid = token
            4 -> loginRequest.fbtoken = token

        }
        // Refreshes the mode before sending, so `launch` can then switch money players to `FULL`
        // on top of the refreshed value.
        Mode.refreshMode()
        loginInteractor.login(loginRequest) { result, error ->
            if (error != null && Log.LOG_ENABLED) {
                Log.e("Failed to login")
                Log.e("Error = ${error.message}")
            }
            callback(result)
        }
    }

    /**
     * Keeps every pager message but only challenges related to the current game. A parse exception
     * is logged and swallowed, leaving whatever was added before it.
     */
    private fun checkPager(result: LoginResponse) {
        try {
            result.pager?.messages?.forEach {
                messages.add(it)
            }
            result.pager?.challenges?.forEach {
                if (it.isRelatedToCurrentGame()) challenges.add(it)
            }
            if (challenges.isNotEmpty() || messages.isNotEmpty()) {
                hasPagerMessages = true
            }
        } catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot parse pager messages")
                e.printStackTrace()
            }
        }

    }

    /**
     * `hasBonus` becomes true only for a non-empty bonus string; an empty one is stored but
     * ignored.
     */
    private fun checkBonus(result: LoginResponse) {
        if (result.bonus != null) {
            bonusExpiration = result.bonus
            if (!TextUtils.isEmpty(bonusExpiration)) {
                hasBonus = true
            }
        }
    }

    private fun checkDisturb(result: LoginResponse) {
        if (result.disturb != null) {
            disturbMessage = result.disturb
            if (!TextUtils.isEmpty(disturbMessage)) {
                hasDisturb = true
            }
        }
    }

    /**
     * Decides completion in this order: `tries` of -1 completes at once. Otherwise the client's
     * confirmation state decides, and a guest completes even when unconfirmed. For example,
     * `tries` 0 on an unconfirmed non-guest account shows the confirm dialog and fails the login.
     */
    private fun checkRegistrationComplete(result: LoginResponse) {
        setHost(result)
        setPort(result)
        setTries(result)
        registrationComplete = tries == -1
        val client = HTTPClient.instance
        if (registrationComplete) {
            client.setRegistrationComplete(registrationComplete)
            client.setEmailConfirmed(registrationComplete)
            onLoginComplete()
        } else {
            // Missing verification values are passed as empty strings.
            client.setEmailConfirmed(result.mailVerified ?: "")
            client.setPhoneConfirmed(result.phoneVerified ?: "")
            if (client.userConfirmed) {
                client.setRegistrationComplete(registrationComplete)
                onLoginComplete()
            } else {
                if (client.isGuestPlayer) {
                    onLoginComplete()
                } else {
                    showVerifiedEmailDialog(context)
                    listener?.onLoginFailed()
                }
            }
        }
    }

    private fun setTries(result: LoginResponse) {
        try {
            tries = result.tries ?: 0
        } catch (e: NumberFormatException) {
            Log.w("No tries flag in login response")
        }
    }

    /**
     * A non-zero test game port from the application overrides the response. Otherwise a port such
     * as "5000" becomes 5000. A parse failure keeps the previous value, 0 by default.
     */
    private fun setPort(result: LoginResponse) {
        val testGamePort = BaseApplication.instance.testGamePort
        if (testGamePort != 0) {
            port = testGamePort
        } else {
            try {
                if (result.port != null) {
                    port = result.port!!.toInt()
                }
            } catch (e: NumberFormatException) {
                Log.w("No port in login response")
            }
        }
    }

    private fun setHost(result: LoginResponse) {
        host = result.host
    }

    /**
     * Broadcasts the session, updates the game config, connects the TCP client and opens follow-up
     * screens. `needStartMainHall` goes to the listener as false only when the pager screen was
     * opened here.
     */
    private fun onLoginComplete() {
        Log.i("ON LOGIN COMPLETE")
        sendBroadcast()
        GameConfig.currentConfig.update()
        val navigator = (context as BaseActivity).navigator
        var needStartMainHall = true
        try {
            val user = HTTPClient.instance.user
            // A user name starting with '*' opens the change-login screen with the stored host,
            // port and credentials; both branches connect first.
            if (user != null && user.isNotEmpty() && user[0] == '*') {
                activateConnection()
                navigator.startChangeLoginActivity(host, port, socNetworkId, token, tokenSecret)
            } else {
                activateConnection()
                // The main hall is started here only when the saved preference marks a social
                // login.
                if (LoginPreference.instance.getIsLoginWithSocial()) navigator.startMainHallActivity(false)
            }
        } catch (e: Exception) {
            MessageBox.show(R.string.error, R.string.login_connection_error)
        }

        if (hasPagerMessages) {
            navigator.startPagerActivity(messages, challenges)
            needStartMainHall = false
        }
        if (hasBonus) {
            navigator.startPromotionActivity(bonusExpiration)
        }
        listener?.onLoginComplete(needStartMainHall)
    }

    /**
     * Uses `host` and `port` as set by `checkRegistrationComplete`.
     */
    private fun activateConnection() {
        client?.setHost(host, port)
        client?.connectionModule?.connect()
    }

    /**
     * Sends the user name and session to receivers that hold the given permission; a failure is
     * only logged.
     */
    private fun sendBroadcast() {
        try {
            val intent = Intent(ACTION_SET_SESSION)
            intent.putExtra(INTENT_PARAM_USER_NAME, HTTPClient.instance.user)
            intent.putExtra(INTENT_PARAM_SESSION, HTTPClient.instance.session)
            BaseApplication.instance.sendBroadcast(intent, "com.lirina.gamesuite.SINGLE_SIGN_ON")
        } catch (e: Exception) {
            Log.w("Cannot send single sign-on notification", e)
        }

    }


    /**
     * Does nothing for a null context; the positive button opens the store link from the response.
     */
    private fun showUpdateDialog(context: Context?, url: String?) {
        if (context == null) {
            return
        }
        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle(R.string.login_old_version_title)
        builder.setMessage(R.string.login_old_version_message)
        builder.setPositiveButton(R.string.login_old_version_ok) { _, _ -> openMarket(context, url) }
        builder.setNeutralButton(R.string.login_old_verison_cancel, null)
        builder.show()
    }

    /**
     * True when at least one activity can handle the intent with the default category.
     */
    private fun isIntentAvailable(context: Context, intent: Intent): Boolean {
        val packageManager = context.packageManager
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * Opens the given URL when some activity can handle it. Otherwise it opens an app-name search
     * page when `os.name` is qnx, or a fixed fallback page.
     */
    private fun openMarket(context: Context, url: String?) {
        val uri = Uri.parse(url ?: "")
        val marketIntent = Intent(Intent.ACTION_VIEW, uri)
        if (isIntentAvailable(context, marketIntent)) {
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            context.startActivity(marketIntent)
        } else {
            if (System.getProperty("os.name").equals("qnx", ignoreCase = true)) {
                var urlString = "http://appworld.blackberry.com/webstore/search/"
                urlString += URLEncoder.encode(context.getString(R.string.app_name)) + "/"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlString)))
            } else {
                marketIntent.data = Uri.parse("https://mobile-games.example/andr/mobile.shtml")
                context.startActivity(marketIntent)
            }
        }
    }

    /**
     * Posted through `Messenger` rather than shown directly; the settings option falls back to an
     * error box when no wireless settings screen exists.
     */
    private fun showConnectionProblemsDialog(context: Context) {
        val builder = Messenger.MessageBuilder()
        builder.setTitle(context.getString(R.string.error))
        builder.setMessage(context.getString(R.string.login_connection_error))
        builder.addOption(context.getString(R.string.settings)) { dialogInterface, i ->
            dialogInterface.dismiss()
            try {
                context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (e: ActivityNotFoundException) {
                MessageBox.show(R.string.error, R.string.settings_error)
            }
        }
        builder.addOption(context.getString(R.string.cancel)) { dialogInterface, i -> dialogInterface.dismiss() }
        Messenger.getInstance().postMessage(builder.create())
    }

    /**
     * Offers to open `ConfirmSignupActivity`. A `BadTokenException` from `show` means the window
     * is gone, and the dialog is then dropped.
     */
    private fun showVerifiedEmailDialog(context: Context?) {
        if (context == null) {
            return
        }
        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle(R.string.confirm_requared_title)
                .setMessage(R.string.confirm_requared_message)
                .setPositiveButton(R.string.confirm) { dialog, _ ->
                    context.startActivity(Intent(context, ConfirmSignupActivity::class.java))
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .create()
        try {
            builder.show()
        } catch (e: WindowManager.BadTokenException) {
            // The activity window is gone; the dialog is skipped
        }

    }

    /**
     * Used for social or guest login; `socialNetworkId` picks the request branch, `token` and
     * `tokenSecret` fill its fields, and `uuid` is sent only for guests.
     */
    constructor(
        context: Context,
        socialNetworkId: Int,
        token: String?,
        tokenSecret: String?,
        uuid: String?,
        listener: OnLoginListener?
    ) {
        this.context = context
        this.socNetworkId = socialNetworkId
        this.token = token
        this.tokenSecret = tokenSecret
        this.uuid = uuid
        this.listener = listener
    }

    /**
     * Used for plain login; a non-empty password takes precedence over the session in
     * `requestLogin`.
     */
    constructor(context: AppCompatActivity, login: String?, password: String?, session: String?, listener: OnLoginListener?) {
        this.context = context
        this.login = login
        this.passwd = password
        this.session = session
        this.listener = listener
    }

    /**
     * `onLoginStarted` fires before the request. `onLoginFailed` or `onLoginComplete` follows once
     * the response is handled, and `onLoginCancelled` comes last.
     */
    interface OnLoginListener {
        fun onLoginStarted()
        fun onLoginComplete(needStartMainHall: Boolean?)
        fun onLoginFailed()
        fun onLoginCancelled()
    }

    companion object {

        private const val LOGIN_ACTION = "login"
        /**
         * Values of `socNetworkId` matched in `requestLogin`.
         */
        const val GUEST_ID = 2
        const val GOOGLE_ID = 3

        /**
         * Action of the broadcast built by `sendBroadcast`, which carries the user name and
         * session extras.
         */
        const val ACTION_SET_SESSION = "com.lirina.gamesuite.SET_SESSION"
        const val INTENT_PARAM_USER_NAME = "user"
        const val INTENT_PARAM_HOST = "host"
        const val INTENT_PARAM_PORT = "port"
        const val INTENT_PARAM_SESSION = "session"
        const val INTENT_PARAM_AVATAR_URL = "photo_url"
        const val PARAM_SOCIAL_ID = "soc_id"
        const val PARAM_TOKEN = "token"
        const val PARAM_TOKEN_SECRET = "secret"
    }


}
