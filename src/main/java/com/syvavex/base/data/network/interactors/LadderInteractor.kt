/*
 * Each call sends a map of text fields to its own web API call: the action under do, the current
 * game's id, then the call's own fields. The body or the error goes to the callback through
 * deliver.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.model.graphicalReport.GraphicalReportFilterModel
import com.syvavex.base.data.model.graphicalReport.ResponseGraphicalReport
import com.syvavex.base.data.model.points.LadderPoints
import com.syvavex.base.data.model.search.SearchPlayerResult
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.ladder.model.Ladder
import com.syvavex.base.ladder.model.LadderPlayerInfo

/** The ladder hall, a player's ladder page and the player search. */
class LadderInteractor(private val api: ApiService) {
    /**
     * The pairs are added after the two fixed entries, and a pair keyed do or game_id would
     * replace one of them. For example, getPoints(42) sends do=ladder_points, game_id=the game's
     * id and uid=42.
     */
    private fun request(action: String, vararg fields: Pair<String, String?>) =
        mapOf("do" to action, "game_id" to Game.instance.gameId.toString()) + fields

    fun getLadder(callback: (Ladder?, Throwable?) -> Unit) = api.ladder(request("ladder")).deliver(callback)

    /**
     * The user id goes out as decimal text under uid.
     */
    fun getPlayerInfo(userID: Long, callback: (LadderPlayerInfo?, Throwable?) -> Unit) =
        api.ladderPlayer(request("ladder_player", "uid" to userID.toString())).deliver(callback)

    fun getPoints(userID: Long, callback: (LadderPoints?, Throwable?) -> Unit) =
        api.ladderPoints(request("ladder_points", "uid" to userID.toString())).deliver(callback)

    /**
     * The six filter values go out under the same short names as the filter's properties.
     */
    fun getGraphicalReport(userID: Long, filter: GraphicalReportFilterModel, callback: (ResponseGraphicalReport?, Throwable?) -> Unit) =
        api.graphicalReport(request("graphical_report", "uid" to userID.toString(), "yyf" to filter.yyf, "mmf" to filter.mmf,
            "ddf" to filter.ddf, "yyt" to filter.yyt, "mmt" to filter.mmt, "ddt" to filter.ddt)).deliver(callback)

    fun searchPlayer(name: String, callback: (SearchPlayerResult?, Throwable?) -> Unit) =
        api.searchPlayer(request("search_player", "name" to name)).deliver(callback)
}
