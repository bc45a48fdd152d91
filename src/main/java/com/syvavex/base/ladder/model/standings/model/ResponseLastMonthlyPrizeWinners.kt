/*
 * Bundles a list of LastMonthlyPrizeWinners entries with the rank, total, choice and name strings
 * that accompany it, compared by value as a data class.
 */
package com.syvavex.base.ladder.model.standings.model

data class ResponseLastMonthlyPrizeWinners(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<LastMonthlyPrizeWinners>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
