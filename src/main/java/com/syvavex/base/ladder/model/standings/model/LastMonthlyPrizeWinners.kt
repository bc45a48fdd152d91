/*
 * Gson-mapped prize-winner row: Rank is an Int while Spot stays a string, so a Rank arriving as
 * non-numeric text fails parsing.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

data class LastMonthlyPrizeWinners(
    @SerializedName("PrizeTime") val prizeTime: String,
    @SerializedName("GameID") val gameID: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("Rank") val rank: Int,
    @SerializedName("Spot") val spot: String,
    @SerializedName("Name") val name: String
)
