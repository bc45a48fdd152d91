package com.syvavex.base.game.model

import android.os.CountDownTimer

/**
 * Counts down the time the game server allows for a reconnection, ticking each second. The server may change
 * that time.
 */
class ReconnectionTimer(private val events: Events) :
    CountDownTimer(defaultReconnectionTime, TICK_MS) {

    interface Events {
        fun onTick(remainSeconds: Int)
        fun onFinish()
    }

    override fun onTick(millisUntilFinished: Long) {
        events.onTick(((millisUntilFinished + TICK_MS - 1) / TICK_MS).toInt())
    }

    override fun onFinish() {
        events.onFinish()
    }

    companion object {
        private const val TICK_MS = 1000L

        var defaultReconnectionTime = 60000L
            private set

        @JvmStatic
        fun setDefaultReconnectionTime(time: Long) {
            if (time > 0) defaultReconnectionTime = time
        }
    }
}
