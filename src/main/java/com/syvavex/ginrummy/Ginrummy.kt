package com.syvavex.ginrummy

import com.syvavex.base.Game

class Ginrummy : Game(GAME_ID, "ginrummy") {

    enum class GameType { GIN, MAX, OKL }

    companion object {
        const val GAME_ID = 3
    }
}
