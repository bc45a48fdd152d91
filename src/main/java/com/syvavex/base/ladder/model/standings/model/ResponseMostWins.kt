/*
 * Same shape as the other standings responses, except data holds MostWins entries; all eleven
 * properties are read-only vals.
 */
package com.syvavex.base.ladder.model.standings.model

data class ResponseMostWins(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<MostWins>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
