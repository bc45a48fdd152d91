/*
 * Fetches the configuration of the current game's id.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.model.GameConfigResponse
import com.syvavex.base.data.network.ApiService

class GameConfigInteractor(private val api: ApiService) {
    /**
     * An Exception reaches the callback as it is; any other Throwable, such as an Error, is
     * wrapped in a new Exception.
     */
    fun updateGameConfig(callback: (GameConfigResponse?, Exception?) -> Unit) =
        api.gameConfig(mapOf("do" to "game_config", "game_id" to Game.instance.gameId.toString()))
            .deliver { response, error -> callback(response, error?.let { it as? Exception ?: Exception(it) }) }
}
