package com.syvavex.base.ladder.model.standings.model

/**
 * Spot is a String here but an Int in MostGamesPlayed.
 */
data class BestStreaks(
    val Spot: String,
    val BestStreak: Int,
    val GameID: String,
    val Name: String,
    val UserID: String,
    val NGames: Int,
    val Idle: Int
)
