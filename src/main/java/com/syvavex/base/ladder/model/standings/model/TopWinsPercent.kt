/*
 * Models one player row in a win-percentage standings list, where Gson maps capitalised JSON keys
 * such as WinPC onto these properties, with WinPC read as an integer.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

data class TopWinsPercent(
    @SerializedName("Name") val name: String,
    @SerializedName("Spot") val spot: String,
    @SerializedName("NGames") val nGames: Int,
    @SerializedName("GameID") val gameID: String,
    @SerializedName("WinPC") val winPC: Int,
    @SerializedName("Idle") val idle: Int,
    @SerializedName("UserID") val userID: String
)
