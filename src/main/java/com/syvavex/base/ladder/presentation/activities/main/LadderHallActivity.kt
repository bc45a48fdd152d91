/*
 * Fills the ladder hall from one ladder request and lets the player search by name. News, top
 * players and tournaments go into a single list. Found players are listed below, and tapping one
 * opens LadderPlayerInfoActivity with that user id. Either request's failure shows an error dialog
 * instead of data.
 */
package com.syvavex.base.ladder.presentation.activities.main

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.search.SearchPlayer
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.LadderInteractor
import com.syvavex.base.databinding.LadderHallActivityBinding
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity
import com.syvavex.base.ui.dialogs.DialogHelper

/** The ladder hall: its news, the leading players, the tournaments, the standings and the player search. */
class LadderHallActivity : BaseActivity() {
    private lateinit var binding: LadderHallActivityBinding
    private val interactor = LadderInteractor(NetworkClient.instance.api)
    /**
     * Holds the last search result; row positions of the results list index into it, so it is
     * replaced together with that list's adapter.
     */
    private var found: List<SearchPlayer> = emptyList()

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LadderHallActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.standingsButton.setOnClickListener { startActivity(Intent(this, LadderStandingsActivity::class.java)) }
        binding.searchButton.setOnClickListener { search(binding.searchName.text.toString().trim()) }
        // The position indexes found, so rows must match it one to one; when nothing was found,
        // search disables the list that holds the placeholder row.
        binding.results.setOnItemClickListener { _, _, position, _ ->
            LadderPlayerInfoActivity.newInstance(this, found[position].UserID.toLong())
        }
        interactor.getLadder { ladder, error ->
            if (error != null || ladder == null) return@getLadder DialogHelper(this).showErrorDialog(error?.message)
            binding.title.text = getString(R.string.ladder_hall_title, ladder.GameName, ladder.total_players)
            // The three groups are joined in order: news first, then the top1_10 lines, then the
            // tournaments.
            val lines = ladder.news.map { "${it.NewsTime}  ${it.News}" } +
                ladder.top1_10.map { getString(R.string.ladder_top_line, it.Rank, it.Usr) } +
                ladder.tourneys.map { getString(R.string.ladder_tourney_line, it.Name, it.StartTime) }
            binding.hall.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
        }
    }

    /** Finds players by name; no match shows that nothing was found. */
    private fun search(name: String) {
        // A name that is blank after the caller's trim sends no request.
        if (name.isEmpty()) return
        interactor.searchPlayer(name) { result, error ->
            if (error != null || result == null) return@searchPlayer DialogHelper(this).showErrorDialog(error?.message)
            // A null Players list counts as no match.
            found = result.Players ?: emptyList()
            binding.results.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                if (found.isEmpty()) listOf(getString(R.string.ladder_search_none)) else found.map { it.Usr })
            binding.results.isEnabled = found.isNotEmpty()
        }
    }
}
