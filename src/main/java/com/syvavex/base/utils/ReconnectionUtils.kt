package com.syvavex.base.utils

import com.syvavex.base.game.model.ReconnectionTimer

/**
 * Runs the reconnection window: a reconnect at once and then every few seconds, until the window ends or the
 * timer is stopped.
 */
class ReconnectionUtils {
    interface ReconnectionEvents {
        fun onReconnect()
        fun onTick(remainSeconds: Int)
        fun onFinish()
    }

    private var timer: ReconnectionTimer? = null

    fun getReconnectionTimer(events: ReconnectionEvents): ReconnectionTimer {
        timer?.let { return it }
        events.onReconnect()
        return ReconnectionTimer(object : ReconnectionTimer.Events {
            override fun onTick(remainSeconds: Int) {
                events.onTick(remainSeconds)
                // The first tick comes at the window's start, where the first attempt was just made
                if (remainSeconds % RETRY_EVERY_SECONDS == 0 && remainSeconds * 1000L < ReconnectionTimer.defaultReconnectionTime) {
                    events.onReconnect()
                }
            }

            override fun onFinish() {
                events.onFinish()
            }
        }).also {
            timer = it
            it.start()
        }
    }

    fun stopReconnectionTimer() {
        timer?.cancel()
        timer = null
    }

    companion object {
        private const val RETRY_EVERY_SECONDS = 5
    }
}
