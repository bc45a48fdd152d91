/*
 * Feeds a list view with tournaments split by status: started ones first, then pending, then
 * finished, each in a reused TournamentCell.
 */
package com.syvavex.base.tournament

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.syvavex.base.model.Tournament

/** The tournaments in three groups: started, then pending, then finished. */
class TournamentListAdapter(private val context: Context) : BaseAdapter() {
    var startedTournaments = ArrayList<Tournament>()
    var pendingTournaments = ArrayList<Tournament>()
    var finishedTournaments = ArrayList<Tournament>()

    /**
     * Rebuilt on every access by joining the three lists, so positions count across groups. For
     * example, with 2 started and 3 pending tournaments, position 2 is the first pending one.
     */
    private val all: List<Tournament>
        get() = startedTournaments + pendingTournaments + finishedTournaments

    /**
     * Tournaments with any other status are dropped, and the given list is filtered into new lists
     * rather than kept.
     */
    fun setTournaments(tournaments: ArrayList<Tournament>) {
        startedTournaments = ArrayList(tournaments.filter { it.getStatus() == Tournament.Status.STARTED })
        pendingTournaments = ArrayList(tournaments.filter { it.getStatus() == Tournament.Status.PENDING })
        finishedTournaments = ArrayList(tournaments.filter { it.getStatus() == Tournament.Status.FINISHED })
        notifyDataSetChanged()
    }

    override fun getCount(): Int = all.size

    override fun getItem(position: Int): Tournament = all[position]

    override fun getItemId(position: Int): Long = getItem(position).getTourneyId()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row that is a TournamentCell is refilled; any other row is replaced by a new
        // cell.
        val cell = convertView as? TournamentCell ?: TournamentCell(context)
        cell.setTournament(getItem(position))
        return cell
    }
}
