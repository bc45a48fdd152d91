/*
 * Holds a mode request; only `do` is required, while user, session and game id default from the
 * shared client and game.
 */
package com.syvavex.base.data.model.mode

import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient

/**
 * These defaults are read when each instance is built, not when it is sent.
 */
data class ModeRequest(
    val usr: String? = HTTPClient.getInstance().user,
    val sid: String? = HTTPClient.getInstance().session,
    val `do`: String,
    val game_id: String = Game.getInstance().gameId.toString(),
)
