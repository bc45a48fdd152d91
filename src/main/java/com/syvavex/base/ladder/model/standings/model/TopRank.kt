package com.syvavex.base.ladder.model.standings.model

/**
 * Every field is non-null; equality includes Idle and NGames, not just UserID.
 */
data class TopRank(
    val Avatar: String,
    val GameID: String,
    val UserID: String,
    val Name: String,
    val NGames: Int,
    val Idle: Int,
    val Rank: Int
)
