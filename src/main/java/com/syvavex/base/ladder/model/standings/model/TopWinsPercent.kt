package com.syvavex.base.ladder.model.standings.model

/**
 * WinPC holds only whole numbers, and Spot is a String, unlike TopRank.Rank.
 */
data class TopWinsPercent(
    val Name: String,
    val Spot: String,
    val NGames: Int,
    val GameID: String,
    val WinPC: Int,
    val Idle: Int,
    val UserID: String
)
