/*
 * Holds one standings row, with tourney counts, that Gson fills from the JSON keys given in each
 * SerializedName annotation.
 */
package com.syvavex.base.ladder.model.standings.model

import com.google.gson.annotations.SerializedName

/**
 * The annotations, not the property names, fix the JSON keys, so renaming a property keeps parsing
 * intact.
 */
data class MostTourneysWon(
    @SerializedName("UserID") val userID: String,
    @SerializedName("Name") val name: String,
    @SerializedName("NTourneysWon") val nTourneysWon: Int,
    @SerializedName("GameID") val gameID: String,
    @SerializedName("Idle") val idle: Int,
    @SerializedName("Spot") val spot: String,
    @SerializedName("NTourneys") val nTourneys: Int

)
