package com.syvavex.base.game.model

import java.lang.ref.WeakReference

/** The state of the game-room connection, told to every screen that listens. */
class ConnectionStateModel {
    enum class STATE { CONNECTING_STATE, CONNECTED_STATE, RECONNECT_STATE, DISCONNECTED_STATE }

    interface OnChangeConnectionStateListener {
        fun onStateUpdate(state: STATE)
    }

    /** Listeners by key; the model holds them weakly, their screens strongly. */
    val listeners: MutableMap<String, WeakReference<OnChangeConnectionStateListener>> = LinkedHashMap()

    var state = STATE.DISCONNECTED_STATE
        private set

    fun update(newState: STATE) {
        state = newState
        for (listener in ArrayList(listeners.values)) listener.get()?.onStateUpdate(newState)
    }
}
