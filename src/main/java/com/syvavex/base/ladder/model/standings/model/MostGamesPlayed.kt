/*
 * Gson-mapped games-played row; unlike the streak and prize rows, Spot is an Int here, so the same
 * key decodes differently per list.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

data class MostGamesPlayed(
    @SerializedName("Idle") val idle: Int,
    @SerializedName("GameID") val gameID: String,
    @SerializedName("NGames") val nGames: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("Spot") val spot: Int
)
