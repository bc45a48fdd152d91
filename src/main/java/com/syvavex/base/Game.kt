package com.syvavex.base

/**
 * The game this app plays: its id on the servers and its app identifier. The application creates the one instance.
 */
abstract class Game(val gameId: Int, val appIdentifier: String) {

    init {
        current = this
    }

    companion object {
        private var current: Game? = null

        @get:JvmName("instanceRef")
        val instance: Game
            get() = current!!

        @JvmStatic
        fun getInstance(): Game = instance
    }
}
