package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.network.ApiService
import okhttp3.ResponseBody

class StandingsInteractor(private val api: ApiService) {
    /** One standings category to the given depth, as the raw answer, which the screen reads by category. */
    fun getStandings(type: Int, rank: Int, callback: (ResponseBody?, Throwable?) -> Unit) =
        api.standings(mapOf("do" to "standings", "game_id" to Game.instance.gameId.toString(),
            "type" to type.toString(), "rank" to rank.toString())).deliver(callback)
}
