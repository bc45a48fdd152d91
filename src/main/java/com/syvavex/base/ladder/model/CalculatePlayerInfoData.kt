/*
 * Holds rating, games played, wins, losses, draws and average opponent rating.
 */
package com.syvavex.base.ladder.model

data class CalculatePlayerInfoData(
    val Rating: Int,
    val NGames: Int,
    val NWon: Int,
    val NLost: Int,
    val NDraw: Int,
    val AvgOppRating:Int
)
