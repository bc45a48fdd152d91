package com.syvavex.base.domain.managers

import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.game.model.ConnectionStateModel

/**
 * The app's one game-room connection and its state. It lives as long as the process.
 */
class ConnectManager private constructor() {

    enum class NetworkError { INCORRECT_LOGIN_PARAMETERS, CONNECTION_FAILED }

    val stateModel = ConnectionStateModel()

    var tcpClient: TCPClient? = null
        get() = field ?: TCPClient().also { field = it }

    /** Tries the connection again, unless it is up or the reconnect limit is reached. */
    fun attemptToReconnect() {
        tcpClient?.connectionModule?.reconnect()
    }

    companion object {
        @JvmStatic
        val instance: ConnectManager by lazy { ConnectManager() }
    }
}
