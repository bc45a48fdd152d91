/*
 * Wraps a list of streak rows with paging and page context.
 */
package com.syvavex.base.ladder.model.standings.model

/**
 * Without annotations, JSON keys must match property names exactly.
 */
data class ResponseBestStreaks(
    val server_time: String,
    val game: String,
    val forum: String,
    val rank: Int,
    val UserID: String,
    val data: List<BestStreaks>,
    val rank_select: String,
    val total: Int,
    val choice: String,
    val GameName: String,
    val PageName: String
)
