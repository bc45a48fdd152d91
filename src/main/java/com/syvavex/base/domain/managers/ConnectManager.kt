package com.syvavex.base.domain.managers

import com.syvavex.base.BaseActivity
import com.syvavex.base.Messenger
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.game.model.ConnectionStateModel
import com.syvavex.base.listeners.OnServerIssuesListener

/**
 * The app's one game-room connection and its state. It lives as long as the process, and shows what the room
 * tells the player on the current screen.
 */
class ConnectManager private constructor() : OnServerIssuesListener {

    enum class NetworkError { INCORRECT_LOGIN_PARAMETERS, CONNECTION_FAILED }

    val stateModel = ConnectionStateModel()

    var tcpClient: TCPClient? = null
        get() = field ?: TCPClient().also {
            field = it
            it.registerOnErrorListener(this)
        }

    /** Tries the connection again, unless it is up or the reconnect limit is reached. */
    fun attemptToReconnect() {
        tcpClient?.connectionModule?.reconnect()
    }

    override fun showClientMessage(title: String?, error: String?) {
        // A refused log-in has already sent the screen on its way to the log-in screen, which shows the text then
        val leaving = BaseActivity.currentActivity?.isFinishing == true
        Messenger.getInstance().postMessage(Messenger.MessageBuilder().setTitle(title).setMessage(error)
            .setTargetActivity(if (leaving) LoginActivity::class.java else null).create())
    }

    override fun onErrorOccurred(error: NetworkError?) {}

    override fun onConnectionLost() {}

    override fun onConnectionEstablished() {}

    companion object {
        @JvmStatic
        val instance: ConnectManager by lazy { ConnectManager() }
    }
}
