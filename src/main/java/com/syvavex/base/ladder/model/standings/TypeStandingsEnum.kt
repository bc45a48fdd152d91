package com.syvavex.base.ladder.model.standings

/** The standings categories, by the number the web API knows them by. */
enum class TypeStandingsEnum(val valueTypeStandings: Int, val nameTypeStandings: String) {
    TOP_RANK(1, "Top rank"),
    MOST_WINS(2, "Most wins"),
    TOP_WIN_PERCENT(3, "Top win percent"),
    MOST_GAMES_PLAYED(4, "Most games played"),
    MOST_TOURNEY_GAMES_WON(5, "Most tourney games won"),
    MOST_TOURNEYS_WON(6, "Most tourneys won"),
    FORMER_NUMBER_ONES(7, "Former number ones"),
    LAST_MONTHLY_PRIZE_WINNERS(8, "Last monthly prize winners")
}
