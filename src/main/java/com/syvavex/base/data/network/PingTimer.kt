/*
 * Sends an ALIVE packet through the client's message helper every ping interval, on the handler
 * given to start, by posting itself again after each send. stop takes it off the handler, and
 * setPingInterval restarts the countdown.
 */
package com.syvavex.base.data.network

import android.os.Handler

/** Keeps the connection alive: an ALIVE packet every ping interval, which the server may change. */
class PingTimer(private val client: TCPClient) : Runnable {
    private var handler: Handler? = null
    private var pingInterval = DEFAULT_INTERVAL_MS

    fun start(handler: Handler) {
        this.handler = handler
        // The first ALIVE goes out one full interval after start, not at once.
        handler.postDelayed(this, pingInterval)
    }

    fun stop() {
        handler?.removeCallbacks(this)
        handler = null
    }

    fun setPingInterval(interval: Long) {
        if (interval <= 0) return
        pingInterval = interval
        handler?.let {
            it.removeCallbacks(this)
            it.postDelayed(this, pingInterval)
        }
    }

    override fun run() {
        client.messageHelper.sendAlive(ALIVE_NORMAL)
        handler?.postDelayed(this, pingInterval)
    }

    companion object {
        const val DEFAULT_INTERVAL_MS = 30000L
        private const val ALIVE_NORMAL: Byte = 1
    }
}
