/*
 * Shows one player's ladder page for the user id in the launching intent. Three independent
 * requests fill the summary, the points statement and the month's graphical report, each in its
 * own callback, so they may arrive in any order. Only the player-info request reports errors in a
 * dialog. The other two show nothing or an empty report on failure. newInstance opens the screen
 * with the id extra set.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.graphicalReport.GraphicalReportFilterModel
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.LadderInteractor
import com.syvavex.base.databinding.LadderPlayerInfoActivityBinding
import com.syvavex.base.ladder.graphicalReport.GraphicalReportRecyclerAdapter
import com.syvavex.base.ladder.model.LadderPlayerInfo
import com.syvavex.base.ui.dialogs.DialogHelper
import java.util.Calendar

/** A player's ladder page: rank and games, the ladder points statement and the graphical report of the month. */
class LadderPlayerInfoActivity : BaseActivity() {
    private lateinit var binding: LadderPlayerInfoActivityBinding
    private val interactor = LadderInteractor(NetworkClient.instance.api)

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LadderPlayerInfoActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.report.layoutManager = LinearLayoutManager(this)
        // Without the extra the id is 0, and all three requests are still sent with it.
        val userID = intent.getLongExtra(EXTRA_USER_ID, 0)
        interactor.getPlayerInfo(userID) { info, error ->
            if (error != null || info == null) return@getPlayerInfo DialogHelper(this).showErrorDialog(error?.message)
            show(info)
        }
        // Errors are ignored here: a null result leaves the points views untouched.
        interactor.getPoints(userID) { points, _ ->
            points ?: return@getPoints
            binding.points.text = getString(R.string.ladder_points, points.points)
            binding.pointsList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                (points.statement ?: emptyList()).map { "${it.TransTime}  ${it.Event}  ${it.Points}" })
        }
        val now = Calendar.getInstance()
        // Cloning keeps now unchanged, and from is the same moment one month earlier. Calendar.add
        // clamps the day, so the 31st of a month becomes the last day of the shorter month before
        // it.
        val from = (now.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
        // Calendar months are 0-based, hence the + 1: month index 2 is sent as "3". All six parts
        // are sent as strings.
        val filter = GraphicalReportFilterModel(from.get(Calendar.YEAR).toString(), (from.get(Calendar.MONTH) + 1).toString(),
            from.get(Calendar.DAY_OF_MONTH).toString(), now.get(Calendar.YEAR).toString(),
            (now.get(Calendar.MONTH) + 1).toString(), now.get(Calendar.DAY_OF_MONTH).toString())
        // A failed report request still sets an adapter, with an empty table.
        interactor.getGraphicalReport(userID, filter) { report, _ ->
            binding.report.adapter = GraphicalReportRecyclerAdapter(report?.table ?: emptyList())
        }
    }

    private fun show(info: LadderPlayerInfo) {
        binding.name.text = info.Name
        // A null Rank shows the no-rank text instead of formatting null.
        binding.rank.text = if (info.Rank == null) getString(R.string.ladder_rank_none) else getString(R.string.ladder_rank, info.Rank)
        // Missing counts become 0 and a missing win percent becomes 0f, so the format string
        // always gets numbers.
        binding.games.text = getString(R.string.ladder_games, info.NGames ?: 0, info.NWon ?: 0, info.WinPercent ?: 0f,
            info.Streak ?: 0, info.BestStreak ?: 0)
        binding.weekGames.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            (info.weekgames ?: emptyList()).map { "${it.ReportTime}  ${it.Opponent}  ${it.MyResult}" })
    }

    companion object {
        const val EXTRA_USER_ID = "user_id"

        /** Opens the ladder page of the user. */
        fun newInstance(context: Context, userID: Long) {
            // The id goes as a Long extra, which onCreate reads back with a default of 0.
            context.startActivity(Intent(context, LadderPlayerInfoActivity::class.java).putExtra(EXTRA_USER_ID, userID))
        }
    }
}
