package com.syvavex.base.pager

import com.syvavex.base.Game
import java.io.Serializable

/** A challenge to a game from another player, shown after log-in. */
data class Challenge(
    val from: String? = null,
    val game_id: Int? = null,
    val text: String? = null
) : Serializable {
    fun isRelatedToCurrentGame(): Boolean = game_id == Game.instance.gameId
}
