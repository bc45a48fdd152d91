/*
 * Shows one tournament passed as a serializable extra. It is drawn first from what it already
 * holds and again once the server's details arrive, and then the player can enter its room. show()
 * rebuilds the name, a details block and one list of participants followed by the bracket, so it
 * can run again after each update. The bracket text depends on the grid kind: elimination rounds,
 * the three double-elimination brackets in turn, or round-robin scores.
 */
package com.syvavex.base.tournament

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.TournamentsInteractor
import com.syvavex.base.databinding.TournamentDetailsActivityBinding
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.model.Tournament
import com.syvavex.base.ui.dialogs.DialogHelper
import org.json.JSONObject

/**
 * A tournament: its details, participants and bracket, and the way into its room, where its games are played.
 */
class TournamentDetailsActivity : BaseActivity() {
    private lateinit var binding: TournamentDetailsActivityBinding
    private lateinit var tournament: Tournament

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TournamentDetailsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The extra is required: a missing or differently typed tournament makes the cast throw
        // and the screen fail to open.
        tournament = intent.getSerializableExtra(EXTRA_TOURNAMENT) as Tournament
        show()
        // The fetched JSON is merged into the same tournament object and the screen is redrawn. On
        // an error or an empty body, an error dialog is shown instead and the first view stays.
        TournamentsInteractor(NetworkClient.instance.api).getDetails(tournament.getTourneyId()) { body, error ->
            val json = body?.string()
            if (error != null || json == null) return@getDetails DialogHelper(this).showErrorDialog(error?.message)
            tournament.updateWithJson(JSONObject(json))
            show()
        }
        binding.enterButton.setOnClickListener {
            // The TCP client is asked to connect to the tournament only if a client exists.
            // Without one, that step is skipped but the main hall still opens.
            connectManager.tcpClient?.connectToTournament(tournament)
            startActivity(Intent(this, MainHallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }
    }

    private fun show() {
        binding.name.text = tournament.getName()
        binding.details.text = listOfNotNull(tournament.getDescription(),
            tournament.getPairingType()?.let { getString(it.title) }, tournament.getTimeControl(),
            tournament.entryFeeInString, tournament.startsIn).joinToString("\n")
        // Participant lines, each formatted from a name and rating, come first and the bracket
        // lines follow, all in one adapter.
        val lines = tournament.participants.map { getString(R.string.tournament_participant, it.name, it.rating) } + bracket()
        binding.lines.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
    }

    /** The bracket, round by round: each match with its winner, or the round robin's scores. */
    private fun bracket(): List<String> = when (val grid = tournament.getGrid()) {
        is Tournament.SingleElimGrid -> rounds(grid, "")
        is Tournament.DoubleElimGrid -> rounds(grid.winnersBracket, getString(R.string.tournament_winners)) +
            rounds(grid.losersBracket, getString(R.string.tournament_losers)) +
            rounds(grid.finalsBracket, getString(R.string.tournament_final))
        is Tournament.RoundRobinGrid -> grid.participants.mapIndexed { i, p ->
            getString(R.string.tournament_score, p.name, grid.scores[i] ?: 0)
        }
        else -> emptyList()
    }

    /**
     * Levels are numbered from 1 in the text, so level 0 prints as round 1. An empty seat or an
     * undecided winner prints as a dash, and the title, empty for a single-elimination grid, names
     * the bracket.
     */
    private fun rounds(grid: Tournament.SingleElimGrid, title: String): List<String> =
        (0 until grid.levelsCount).flatMap { level ->
            grid.getMatches(level).map { match ->
                getString(R.string.tournament_match, title, level + 1, match.getParticipant(0)?.name ?: "-",
                    match.getParticipant(1)?.name ?: "-", match.winner?.name ?: "-")
            }
        }

    companion object {
        const val EXTRA_TOURNAMENT = "tournament"
    }
}
