/*
 * Holds one response of win-percentage standings, with the TopWinsPercent rows plus the game, page
 * names, rank selection and total count sent with them.
 */
package com.syvavex.base.ladder.model.standings.model

data class ResponseTopWinsPercent(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<TopWinsPercent>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
