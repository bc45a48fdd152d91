package com.syvavex.base.ladder.model.standings.model

/**
 * No check keeps NTourneysWon at or below NTourneys; both are stored exactly as given.
 */
data class MostTourneysWon(
    val UserID: String,
    val Name: String,
    val NTourneysWon: Int,
    val GameID: String,
    val Idle: Int,
    val Spot: String,
    val NTourneys: Int

)
