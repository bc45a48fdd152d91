/*
 * Shows ladder standings in a list and lets the user pick a standings type and a rank cutoff from
 * two dialogs. onCreate inflates the binding, sends the first request with TOP_RANK and TOP_500,
 * then wires the buttons. Each dialog choice updates currentTypeParameter or currentRankParameter
 * and calls makeRequest again. makeRequest sends both enum values through StandingsInteractor and
 * parses the reply with Gson into the response class for the current type. It then reads the
 * reply's "total", narrows the rank menu in setCurrentListRank and gives the parsed object to a
 * new StandingsRecyclerAdapter.
 */
package com.syvavex.base.ladder.presentation.activities.standings

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvavex.base.BaseActivity
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.StandingsInteractor
import com.syvavex.base.databinding.LadderStandingsActivityBinding
import com.syvavex.base.ladder.model.standings.RankEnum
import com.syvavex.base.ladder.model.standings.TypeStandingsEnum
import com.syvavex.base.ladder.model.standings.model.ResponseFormerNumberOnes
import com.syvavex.base.ladder.model.standings.model.ResponseLastMonthlyPrizeWinners
import com.syvavex.base.ladder.model.standings.model.ResponseMostGamesPlayed
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneyGamesWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneysWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostWins
import com.syvavex.base.ladder.model.standings.model.ResponseTopRank
import com.syvavex.base.ladder.model.standings.model.ResponseTopWinsPercent
import com.syvavex.base.ui.dialogs.DialogHelper
import com.google.gson.Gson
import org.json.JSONObject

class LadderStandingsActivity : BaseActivity() {

    // UI variables
    private var _binding: LadderStandingsActivityBinding? = null
    /**
     * Works only between the inflate in onCreate and the reset in onDestroy; reading it outside
     * that window throws a NullPointerException.
     */
    private val binding get() = _binding!!
    private lateinit var linearLayoutManager: LinearLayoutManager

    // Service variables
    private val api: ApiService = NetworkClient.getInstance().api
    /**
     * Built when the activity is constructed, on the api taken from the NetworkClient instance.
     */
    private val standingsInteractor: StandingsInteractor = StandingsInteractor(api)

    // Data
    private var currentTypeParameter = TypeStandingsEnum.TOP_RANK
    private var currentRankParameter = RankEnum.TOP_500
    /**
     * Holds whichever Response class matches currentTypeParameter. It is assigned only on a
     * successful reply and passed untyped to the adapter.
     */
    private lateinit var responseStanding: Any
    private val listTypeStandings: Array<String> = arrayOf(
        TypeStandingsEnum.TOP_RANK.nameTypeStandings,
        TypeStandingsEnum.MOST_WINS.nameTypeStandings,
        TypeStandingsEnum.TOP_WIN_PERCENT.nameTypeStandings,
        TypeStandingsEnum.MOST_GAMES_PLAYED.nameTypeStandings,
        TypeStandingsEnum.MOST_TOURNEY_GAMES_WON.nameTypeStandings,
        TypeStandingsEnum.MOST_TOURNEYS_WON.nameTypeStandings,
        TypeStandingsEnum.FORMER_NUMBER_ONES.nameTypeStandings,
        TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS.nameTypeStandings,
    )
    /**
     * The full ten-entry rank menu; currentListRankStandings is always a prefix of it taken by
     * setCurrentListRank.
     */
    private var listRankStandings: Array<String> = arrayOf(
        RankEnum.TOP_500.nameRank,
        RankEnum.TOP_1000.nameRank,
        RankEnum.TOP_1500.nameRank,
        RankEnum.TOP_2000.nameRank,
        RankEnum.TOP_2500.nameRank,
        RankEnum.TOP_3000.nameRank,
        RankEnum.TOP_3500.nameRank,
        RankEnum.TOP_4000.nameRank,
        RankEnum.TOP_4500.nameRank,
        RankEnum.TOP_5000.nameRank,
    )
    /**
     * Starts as all ten entries, so the rank menu is unrestricted until the first reply narrows
     * it.
     */
    private var currentListRankStandings: Array<String> = arrayOf(
        RankEnum.TOP_500.nameRank,
        RankEnum.TOP_1000.nameRank,
        RankEnum.TOP_1500.nameRank,
        RankEnum.TOP_2000.nameRank,
        RankEnum.TOP_2500.nameRank,
        RankEnum.TOP_3000.nameRank,
        RankEnum.TOP_3500.nameRank,
        RankEnum.TOP_4000.nameRank,
        RankEnum.TOP_4500.nameRank,
        RankEnum.TOP_5000.nameRank,
    )
    /**
     * Replaced by the "total" field of each successful reply; until then it holds the largest
     * cutoff.
     */
    private var total = RankEnum.TOP_5000.valueRank


    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = LadderStandingsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The first load uses the default TOP_RANK type and TOP_500 cutoff.
        makeRequest()

        setOnClickListener()

        linearLayoutManager = LinearLayoutManager(this)
        binding.standingsRecycleView.layoutManager = linearLayoutManager
    }

    override fun onDestroy() {
        super.onDestroy()

        this._binding = null
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    // UI
    private fun setOnClickListener() {
        // Button labels are set from the current parameters so they match the request already
        // sent.
        binding.standingsImageView.setImageResource(com.syvavex.base.R.drawable.ladder)
        binding.backStandingButton.setOnClickListener { finish() }
        binding.typeStandingButton.text = currentTypeParameter.nameTypeStandings
        binding.typeStandingButton.setOnClickListener { showTypeStandingDialog() }
        binding.topStandingButton.text = currentRankParameter.nameRank
        binding.topStandingButton.setOnClickListener { showRankStandingDialog() }
    }

    fun showTypeStandingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)

        // The tapped label is mapped back to its enum by text; a label that matches none falls
        // back to TOP_RANK.
        builder.setItems(listTypeStandings) { _, i ->
            currentTypeParameter =
                when (listTypeStandings[i]) {
                    TypeStandingsEnum.TOP_RANK.nameTypeStandings -> TypeStandingsEnum.TOP_RANK
                    TypeStandingsEnum.MOST_WINS.nameTypeStandings -> TypeStandingsEnum.MOST_WINS
                    TypeStandingsEnum.TOP_WIN_PERCENT.nameTypeStandings -> TypeStandingsEnum.TOP_WIN_PERCENT
                    TypeStandingsEnum.MOST_GAMES_PLAYED.nameTypeStandings -> TypeStandingsEnum.MOST_GAMES_PLAYED
                    TypeStandingsEnum.MOST_TOURNEY_GAMES_WON.nameTypeStandings -> TypeStandingsEnum.MOST_TOURNEY_GAMES_WON
                    TypeStandingsEnum.MOST_TOURNEYS_WON.nameTypeStandings -> TypeStandingsEnum.MOST_TOURNEYS_WON
                    TypeStandingsEnum.FORMER_NUMBER_ONES.nameTypeStandings -> TypeStandingsEnum.FORMER_NUMBER_ONES
                    TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS.nameTypeStandings -> TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS
                    else -> TypeStandingsEnum.TOP_RANK
                }
            // TOP_500 is the first entry of every prefix setCurrentListRank builds, so this cutoff
            // stays valid whatever total the new type returns.
            currentRankParameter = RankEnum.TOP_500
            binding.topStandingButton.text = currentRankParameter.nameRank
            binding.typeStandingButton.text = currentTypeParameter.nameTypeStandings

            makeRequest()
        }
        builder.show()
    }

    fun showRankStandingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)

        // Only the prefix allowed by the last total is offered, so cutoffs beyond the available
        // entries cannot be chosen.
        builder.setItems(currentListRankStandings) { _, i ->
            currentRankParameter =
                when (currentListRankStandings[i]) {
                    RankEnum.TOP_500.nameRank -> RankEnum.TOP_500
                    RankEnum.TOP_1000.nameRank -> RankEnum.TOP_1000
                    RankEnum.TOP_1500.nameRank -> RankEnum.TOP_1500
                    RankEnum.TOP_2000.nameRank -> RankEnum.TOP_2000
                    RankEnum.TOP_2500.nameRank -> RankEnum.TOP_2500
                    RankEnum.TOP_3000.nameRank -> RankEnum.TOP_3000
                    RankEnum.TOP_3500.nameRank -> RankEnum.TOP_3500
                    RankEnum.TOP_4000.nameRank -> RankEnum.TOP_4000
                    RankEnum.TOP_4500.nameRank -> RankEnum.TOP_4500
                    RankEnum.TOP_5000.nameRank -> RankEnum.TOP_5000
                    else -> RankEnum.TOP_500
                }
            binding.topStandingButton.text = currentRankParameter.nameRank

            makeRequest()
        }
        builder.show()
    }

    // Service
    private fun makeRequest() {
        binding.gcProgressBar.root.visibility = View.VISIBLE

        // No catch: an exception thrown by getStandings propagates, and the finally still hides
        // the progress bar.
        try {
            standingsInteractor.getStandings(
                currentTypeParameter.valueTypeStandings,
                currentRankParameter.valueRank
            ) { body, e ->
                if (e != null) {
                    // On error, the previous adapter, total and rank menu are left as they were.
                    DialogHelper(this).showErrorDialog(e.message)
                } else {
                    val data = body?.string()

                    // The when covers all eight TypeStandingsEnum constants, so it needs no else
                    // branch.
                    responseStanding =
                        when (this.currentTypeParameter) {
                            TypeStandingsEnum.TOP_RANK -> Gson().fromJson(
                                data, ResponseTopRank::class.java
                            )

                            TypeStandingsEnum.MOST_WINS -> Gson().fromJson(
                                data, ResponseMostWins::class.java
                            )

                            TypeStandingsEnum.TOP_WIN_PERCENT -> Gson().fromJson(
                                data, ResponseTopWinsPercent::class.java
                            )

                            TypeStandingsEnum.MOST_GAMES_PLAYED -> Gson().fromJson(
                                data, ResponseMostGamesPlayed::class.java
                            )

                            TypeStandingsEnum.MOST_TOURNEY_GAMES_WON -> Gson().fromJson(
                                data, ResponseMostTourneyGamesWon::class.java
                            )

                            TypeStandingsEnum.MOST_TOURNEYS_WON -> Gson().fromJson(
                                data, ResponseMostTourneysWon::class.java
                            )

                            TypeStandingsEnum.FORMER_NUMBER_ONES -> Gson().fromJson(
                                data, ResponseFormerNumberOnes::class.java
                            )

                            TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS -> Gson().fromJson(
                                data, ResponseLastMonthlyPrizeWinners::class.java
                            )
                        }
                    // total is read from the raw JSON rather than the parsed object. The cast
                    // succeeds only when JSONObject stores the value as an Int.
                    total = JSONObject(data).get("total") as Int

                    // Must run after total is updated, since the rank menu is derived from it.
                    setCurrentListRank()

                    // A new adapter is created for every reply instead of updating the old one.
                    binding.standingsRecycleView.adapter =
                        StandingsRecyclerAdapter(responseStanding)
                }
            }

        } finally {
            // Runs as soon as getStandings returns, whether or not the callback has already run.
            binding.gcProgressBar.root.visibility = View.GONE
        }
    }

    /**
     * Picks how many leading rank entries to offer from total, with each band closed below and
     * open above; copyOfRange's end is exclusive, so copyOfRange(0, n) keeps n entries. For
     * example, a total at least TOP_2000.valueRank but below TOP_2500.valueRank keeps four
     * entries, TOP_500 through TOP_2000.
     */
    private fun setCurrentListRank() {
        // Shown first because an earlier call may have hidden it.
        binding.topStandingButton.visibility = View.VISIBLE

        // Monthly prize winners and totals below the TOP_1000 threshold get only the TOP_500
        // entry, whatever the total.
        if (this.total < RankEnum.TOP_1000.valueRank || this.currentTypeParameter == TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 1)
            // INVISIBLE keeps the button's layout space, so the rest of the screen does not shift.
            binding.topStandingButton.visibility = View.INVISIBLE

        } else if (this.total >= RankEnum.TOP_1000.valueRank && total < RankEnum.TOP_1500.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 2)
        } else if (this.total >= RankEnum.TOP_1500.valueRank && total < RankEnum.TOP_2000.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 3)
        } else if (this.total >= RankEnum.TOP_2000.valueRank && total < RankEnum.TOP_2500.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 4)
        } else if (this.total >= RankEnum.TOP_2500.valueRank && total < RankEnum.TOP_3000.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 5)
        } else if (this.total >= RankEnum.TOP_3000.valueRank && total < RankEnum.TOP_3500.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 6)
        } else if (this.total >= RankEnum.TOP_3500.valueRank && total < RankEnum.TOP_4000.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 7)
        } else if (this.total >= RankEnum.TOP_4000.valueRank && total < RankEnum.TOP_4500.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 8)
        } else if (this.total >= RankEnum.TOP_4500.valueRank && total < RankEnum.TOP_5000.valueRank) {
            currentListRankStandings = listRankStandings.copyOfRange(0, 9)
        } else {
            // Reached when total is at or above the TOP_5000 threshold, giving all ten entries.
            currentListRankStandings = listRankStandings.copyOfRange(0, 10)
        }
    }
}
