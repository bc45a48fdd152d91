package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.ladderInfo.LadderInfoRequest
import com.syvavex.base.data.model.ladderInfo.LadderInfoResponse
import com.syvavex.base.data.network.ApiService

class LadderInfoInteractor(private val api: ApiService) {
    /** The ladder ranks of two players; the request goes out under the wire names the answer uses. */
    fun getLadderRank2(request: LadderInfoRequest, callback: (LadderInfoResponse?, Throwable?) -> Unit) =
        api.ladderRank(mapOf("do" to request.`do`, "game_id" to request.gameId,
            "player_name1" to request.playerNameFirst, "player_name2" to request.playerNameSecond)).deliver(callback)
}
