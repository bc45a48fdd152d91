/*
 * Gson-mapped tournament standings row; without a no-arg constructor, Gson leaves absent Int keys
 * at zero and absent String keys null, despite Kotlin's non-null types.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

data class MostTourneyGamesWon(
    @SerializedName("UserID") val userID: String,
    @SerializedName("GameID") val gameID: String,
    @SerializedName("Spot") val spot: Int,
    @SerializedName("Idle") val idle: Int,
    @SerializedName("Name") val name: String,
    @SerializedName("NTourneys") val nTourneys: Int,
    @SerializedName("NTrnGamesWon") val nTrnGamesWon: Int,
    @SerializedName("NTrnGames") val nTrnGames: Int
)
