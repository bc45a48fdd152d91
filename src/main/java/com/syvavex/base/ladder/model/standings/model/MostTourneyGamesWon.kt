package com.syvavex.base.ladder.model.standings.model

/**
 * Equality compares all eight properties, so any changed count makes instances unequal.
 */
data class MostTourneyGamesWon(
    val UserID: String,
    val GameID: String,
    val Spot: Int,
    val Idle: Int,
    val Name: String,
    val NTourneys: Int,
    val NTrnGamesWon: Int,
    val NTrnGames: Int
)
