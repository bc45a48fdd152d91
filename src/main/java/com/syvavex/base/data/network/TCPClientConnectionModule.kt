package com.syvavex.base.data.network

import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.game.model.ConnectionStateModel.STATE
import com.syvavex.base.httpserver.HTTPClient
import com.sebbia.utils.Log
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.net.Socket

/**
 * Opens, keeps and closes the client's game-room connection: to the session's host, or to the tournament's room
 * while one is entered. A lost or failed connection goes to the reconnect state, until three lost live connections
 * fall within 30 seconds; then the connection is given up.
 */
class TCPClientConnectionModule(private val client: TCPClient) : SocketThread.Events {

    private val stateModel
        get() = ConnectManager.instance.stateModel

    /** Connects with the web session's user, unless a connection for that user is already up or being made. */
    fun connect() {
        val http = HTTPClient.instance
        if (client.socketThread != null) {
            if (client.usr == http.user && client.session == http.session) return
            // Another account has logged in: the room is entered anew as that one
            close()
        }
        client.usr = http.user
        client.session = http.session
        val tournament = client.dataProvider.tournament
        val host = if (tournament != null) tournament.getHost() else client.sessionHost
        val port = if (tournament != null) tournament.getPort() else client.sessionPort
        if (host == null || port == 0) {
            Log.w("No game server to connect to")
            return
        }
        // The room is told anew after each log-in to the game server
        client.dataProvider.resetState()
        stateModel.update(STATE.CONNECTING_STATE)
        client.socketThread = SocketThread(host, port, this).also { it.start() }
    }

    /** Connects again: a live connection is closed first, one being made is left to finish. */
    fun reconnect() {
        if (client.cannotReconnect()) {
            stateModel.update(STATE.DISCONNECTED_STATE)
            return
        }
        if (client.socket != null) close()
        connect()
    }

    /** Reconnects now, to the room the client is to be in (a tournament's or the session's). */
    fun forceReconnect() {
        close()
        connect()
    }

    fun shutdownConnection() {
        close()
        stateModel.update(STATE.DISCONNECTED_STATE)
    }

    private fun close() {
        client.resetTimers()
        client.socketThread?.close()
        client.socketThread = null
        client.socket = null
    }

    override fun onConnected(thread: SocketThread, socket: Socket) {
        if (thread !== client.socketThread) return
        client.socket = socket
        client.onConnectionReady()
        stateModel.update(STATE.CONNECTED_STATE)
    }

    override fun onPacket(thread: SocketThread, type: Int, payload: ByteArray) {
        if (thread !== client.socketThread) return
        client.lastReceivedPacketTimestamp = System.currentTimeMillis()
        try {
            Receiver.getInstance(client).launchReceiver(type, DataInputStream(ByteArrayInputStream(payload)))
        } catch (e: Exception) {
            Log.e("Cannot read packet of type $type: $e")
        }
    }

    /** An attempt that found no room counts toward no limit: the reconnection window bounds the attempts. */
    override fun onConnectionFailed(thread: SocketThread) = dropped(thread, false)

    override fun onConnectionLost(thread: SocketThread) = dropped(thread, true)

    override fun onQuit(thread: SocketThread) {
        if (thread !== client.socketThread) return
        close()
        stateModel.update(STATE.DISCONNECTED_STATE)
    }

    private fun dropped(thread: SocketThread, live: Boolean) {
        if (thread !== client.socketThread) return
        close()
        if (live) client.addShutdown()
        client.serverConnectionLost()
        stateModel.update(if (client.cannotReconnect()) STATE.DISCONNECTED_STATE else STATE.RECONNECT_STATE)
    }
}
