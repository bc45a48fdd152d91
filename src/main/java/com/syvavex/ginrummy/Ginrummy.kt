package com.syvavex.ginrummy

import com.lirina.ginrummy.R
import com.syvavex.base.Game

class Ginrummy : Game(GAME_ID, "ginrummy") {

    /** Gin only, knock with up to 10 points, and Oklahoma (the upcard sets the knock limit). */
    enum class GameType(@JvmField val titleResShort: Int) {
        GIN(R.string.game_type_gin),
        MAX(R.string.game_type_standard),
        OKL(R.string.game_type_oklahoma)
    }

    companion object {
        const val GAME_ID = 3
    }
}
