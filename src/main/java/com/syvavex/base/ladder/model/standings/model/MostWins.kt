package com.syvavex.base.ladder.model.standings.model

/**
 * NWon and NGames are separate values, and nothing checks that NWon stays within NGames.
 */
data class MostWins(
    val Name: String,
    val Spot: String,
    val NGames: Int,
    val GameID: String,
    val UserID: String,
    val NWon: Int,
    val Idle: Int
)
