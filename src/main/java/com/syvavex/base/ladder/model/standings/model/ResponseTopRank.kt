/*
 * Read-only value type pairing a list of TopRank entries in data with the same ten scalar fields
 * as its sibling responses.
 */
package com.syvavex.base.ladder.model.standings.model

data class ResponseTopRank(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<TopRank>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
