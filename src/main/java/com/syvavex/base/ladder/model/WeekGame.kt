/*
 * Holds one reported game's time, opponent, result and both ranks.
 */
package com.syvavex.base.ladder.model

data class WeekGame(
    val ReportTime: String,
    val Opponent: String,
    val MyResult: String,
    val MyRank: String,
    val TheirRank: Any,
    val OppID: String
)
