package com.syvavex.base.ladder.model.standings.model

/**
 * Rank is an Int while Spot is a String, so compare them only after converting.
 */
data class LastMonthlyPrizeWinners(
    val PrizeTime: String,
    val GameID: String,
    val UserID: String,
    val Rank: Int,
    val Spot: String,
    val Name: String
)
