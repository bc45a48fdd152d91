package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.tournament.TournamentData
import com.syvavex.base.data.model.tournament.TournamentRequest
import com.syvavex.base.data.network.ApiService
import okhttp3.ResponseBody

class TournamentsInteractor(private val api: ApiService) {
    /** Started (s), pending (p) and finished (f) tournaments. */
    class TournamentsResponse(
        val s: List<TournamentData>? = null,
        val p: List<TournamentData>? = null,
        val f: List<TournamentData>? = null
    )

    fun getTourneys(request: TournamentRequest, callback: (TournamentsResponse?, Throwable?) -> Unit) =
        api.tourneys(request).deliver(callback)

    /** A tournament's details, participants and bracket, as the JSON Tournament.updateWithJson reads. */
    fun getDetails(tourneyId: Long, callback: (ResponseBody?, Throwable?) -> Unit) =
        api.tourneyDetails(mapOf("do" to "tourney", "id" to tourneyId.toString())).deliver(callback)
}
