/*
 * Immutable record of one player's ladder standing, win and loss counts, tournament results and
 * weekly games.
 */
package com.syvavex.base.ladder.model

/**
 * Only Ccode, Name and weekgames are non-null; every other field may be null, so readers must
 * handle absent values.
 */
data class LadderPlayerInfo(
	val WeekWon: Int?,
	val MonthWon: Int?,
	val MonthLost: Int?,
	val Idle: Int?,
	val WinPercent: Float?,
	val BestRank: Int?,
	val WeekLost: Int?,
	val Streak: Int?,
	val NGames: Int?,
	val NWon: Int?,
	val BestStreak: Int?,
	val Rank: Int?,
	val Country: String?,
	val Ccode: String,
	val LPoints: Int?,
	val NTourneysWon: Int?,
	val NTourneys: Int?,
	val NTrnGamesWon: Int?,
	val NTrnGames: Int?,
	val Name: String,
	val UserID: String?,
	val LadderPlayer: Int?,
	val weekgames: List<WeekGame>
)
