/*
 * Holds a server-provided flag that decides whether logs should be sent, refreshed through the
 * Updatable base. performUpdate asks GameConfigInteractor for the config. When the response code
 * is 0, it stores the flag, writes itself to the file "game_config" and passes Int.MIN_VALUE to
 * the callback. Any exception, null response or nonzero code is logged where possible and passes 0
 * instead.
 */
package com.syvavex.base

import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.GameConfigInteractor
import com.sebbia.utils.Log
import com.sebbia.utils.ParseUtils
import com.sebbia.utils.Serializer
import com.sebbia.utils.Updatable

class GameConfig: Updatable() {
    private var shouldSendLogs = false

    /**
     * 8 h × 60 min × 60 s × 1000 ms = 28,800,000 ms, reported to the base class.
     */
    private val timeBetweenUpdates = 8 * 60 * 60 * 1000L

    companion object {
        private val serialVersionUID = 8976904034722024589L
        /**
         * Built through the constructor on first access and shared afterwards.
         */
        val currentConfig by lazy { GameConfig() }
    }

    fun shouldSendLogs(): Boolean {
        return shouldSendLogs
    }

    private fun save() {
        Serializer.serializeToFile(BaseApplication.getInstance(), this, "game_config")
    }

    override fun getTimeBetweenUpdates(): Long {
        return timeBetweenUpdates
    }

    override fun performUpdate(callback: (Int) -> Unit) {
        GameConfigInteractor(NetworkClient.getInstance().api).updateGameConfig{ response, exception ->
            if (exception == null) {
                if (response != null)
                    if (response.code == 0) {
                        // The flag is changed and saved only on code 0; every failure path keeps
                        // the previous value.
                        shouldSendLogs = ParseUtils.objToBoolean(response.shouldSendLogs)

                        save()

                        callback(Int.MIN_VALUE)
                    } else {
                        Log.e("Cannot update game config", "Server responded with code " + response.code)
                        callback(0)
                    }
                else callback(0)
            } else {
                Log.e("Cannot update game config", exception.message)
                callback(0)
            }
        }
    }


    override fun toString(): String {
        return "GameConfig [shouldSendLogs=" + shouldSendLogs + "]"
    }
}
