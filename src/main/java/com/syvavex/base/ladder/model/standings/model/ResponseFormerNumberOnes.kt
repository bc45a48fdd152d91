/*
 * Wraps a list of former number-one rows with paging and page context.
 */
package com.syvavex.base.ladder.model.standings.model

/**
 * Property names such as server_time and UserID are the JSON keys themselves.
 */
data class ResponseFormerNumberOnes(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<FormerNumberOnes>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
