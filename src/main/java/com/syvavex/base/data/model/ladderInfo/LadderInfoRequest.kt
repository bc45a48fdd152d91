/*
 * Holds a ladder query: a required action plus optional game and player names.
 */
package com.syvavex.base.data.model.ladderInfo

data class LadderInfoRequest(
    val `do`: String,
    val gameId: String? = null,
    val playerNameFirst: String? = null,
    val playerNameSecond: String? = null,
)
