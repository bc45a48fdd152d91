/*
 * Gson-mapped best-streak standings row, where each @SerializedName binds a capitalized JSON key
 * to its camelCase property; Spot stays a string.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

data class BestStreaks(
    @SerializedName("Spot") val spot: String,
    @SerializedName("BestStreak") val bestStreak: Int,
    @SerializedName("GameID") val gameID: String,
    @SerializedName("Name") val name: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("NGames") val nGames: Int,
    @SerializedName("Idle") val idle: Int
)
