package com.syvavex.base.tournament

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.syvavex.base.databinding.TournamentCellBinding
import com.syvavex.base.model.Tournament

/** A tournament's row: its name, kind and entry fee, and when it starts, counting down. */
class TournamentCell(context: Context) : LinearLayout(context) {
    private val binding = TournamentCellBinding.inflate(LayoutInflater.from(context), this, true)
    private var tournament: Tournament? = null

    fun setTournament(tournament: Tournament) {
        this.tournament = tournament
        binding.name.text = tournament.getName()
        binding.details.text = listOfNotNull(tournament.getPairingType()?.let { context.getString(it.title) }, tournament.entryFeeInString,
            tournament.getTimeControl()).joinToString("  ")
        refreshTime()
    }

    /** Shows the time left until the start again; the list calls it every second. */
    fun refreshTime() {
        binding.startsIn.text = tournament?.startsIn
    }
}
