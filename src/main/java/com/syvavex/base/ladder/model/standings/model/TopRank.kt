/*
 * Models one player row in a rank standings list, where Gson fills each property from the
 * capitalised JSON key named in its annotation.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

data class TopRank(
    @SerializedName("Avatar") val avatar: String,
    @SerializedName("GameID") val gameID: String,
    @SerializedName("UserID") val userID: String,
    @SerializedName("Name") val name: String,
    @SerializedName("NGames") val nGames: Int,
    @SerializedName("Idle") val idle: Int,
    @SerializedName("Rank") val rank: Int
)
