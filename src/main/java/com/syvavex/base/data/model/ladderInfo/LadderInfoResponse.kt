/*
 * Describes a ladder reply: Gson maps its numbered and snake_case JSON keys onto these fields, and
 * code uses its own name as the key.
 */
package com.syvavex.base.data.model.ladderInfo

import com.google.gson.annotations.SerializedName

data class LadderInfoResponse(
    @SerializedName("rank1") val rankFirst: String? = null,
    @SerializedName("rank2") val rankSecond: String? = null,
    @SerializedName("game_id") val gameId: String? = null,
    @SerializedName("player_name1") val playerNameFirst: String? = null,
    @SerializedName("player_name2") val playerNameSecond: String? = null,
    val code: Int? = null,
)
