/*
 * Holds a player's rank together with an array of rating statistics.
 */
package com.syvavex.base.ladder.model

data class CalculatePlayerInfo(
    val rank: Int,
    val data: Array<CalculatePlayerInfoData>
)
