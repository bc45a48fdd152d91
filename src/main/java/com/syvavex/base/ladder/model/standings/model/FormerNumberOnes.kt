/*
 * Gson-mapped standings entry of player, game and report time; the time stays an unparsed string,
 * as the JSON delivers it.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

data class FormerNumberOnes(
    @SerializedName("GameID") val gameID: String,
    @SerializedName("Spot") val spot: String,
    @SerializedName("Name") val name: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("ReportTime") val reportTime: String
)
