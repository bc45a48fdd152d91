/*
 * Holds one standings row, with game and win counts, that Gson fills from the capitalized JSON
 * keys in each annotation.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * Gson matches fields by key, not by position.
 */
data class MostWins(
    @SerializedName("Name") val name: String,
    @SerializedName("Spot") val spot: String,
    @SerializedName("NGames") val nGames: Int,
    @SerializedName("GameID") val gameID: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("NWon") val nWon: Int,
    @SerializedName("Idle") val idle: Int
)
