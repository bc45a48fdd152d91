package com.syvavex.base.data.model.tournament

/** The tournament list of a game; type picks a kind of tournament where the game has several. */
data class TournamentRequest(
    val `do`: String,
    val game_id: String,
    val type: String? = null
)
