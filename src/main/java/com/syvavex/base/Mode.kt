package com.syvavex.base

import com.syvavex.base.data.model.mode.ModeRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ModeInteractor

/**
 * What the app offers: FULL has ticket play, ONLY_FREE only free tables. The web API decides it for the game.
 */
enum class Mode(val value: String) {
    FULL("full"),
    ONLY_FREE("free");

    companion object {
        @get:JvmName("currentModeRef")
        var currentMode: Mode = ONLY_FREE

        @JvmStatic
        fun getCurrentMode(): Mode = currentMode

        /** Asks the web API for the game's mode; the current mode stays until it answers. */
        @JvmStatic
        fun refreshMode() {
            ModeInteractor(NetworkClient.instance.api).getMode(ModeRequest(`do` = "get_mode")) { response, _ ->
                values().firstOrNull { it.value == response?.mode }?.let { currentMode = it }
            }
        }
    }
}
