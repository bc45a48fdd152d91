/*
 * Drives the ladder screens against StandIns with a real connection. Most tests first call
 * playOneGame: the app connects as Yan, a RoomClient named Zed opens a ladder table, the app joins
 * it, and the test waits for Zed's packet with code 15. The ladder activities are then built with
 * Robolectric and polled through awaitMain until the server's data reaches their views. tearDown
 * resets the app after every test, so each test starts from a new connection. The report-row test
 * alone builds its adapter from local data.
 */
package com.syvavex.base.ladder

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.model.graphicalReport.GraphicalReportPlayerDescription
import com.syvavex.base.data.model.graphicalReport.GraphicalReportTableDescription
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.ladder.graphicalReport.GraphicalReportRecyclerAdapter
import com.syvavex.base.ladder.model.standings.TypeStandingsEnum
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.ginrummy.model.GinrummyTableOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain

@RunWith(RobolectricTestRunner::class)
class LadderTest {
    /**
     * This is a getter, so it re-reads the live connection's data provider on each use. The !!
     * throws if no TCP client exists yet.
     */
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @After
    fun tearDown() = StandIns.resetApp()

    /** Yan and Zed play once at a ladder table: Zed resigns, so Yan wins and both are on the ladder. */
    private fun playOneGame(): RoomClient {
        // The hall is built before connectApp, and joinTable below is handed this activity.
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup().get()
        StandIns.connectApp("Yan")
        val zed = RoomClient("Zed")
        // -1 goes before the options, which set ladder = true so the game counts for the ladder.
        zed.send(3) { writeShort(-1); GinrummyTableOptions().apply { ladder = true }.writeToStream(this) }
        awaitMain { dataProvider.getTables().size == 1 }
        // single() also fails unless exactly one table exists.
        val tid = dataProvider.getTables().single().tid
        dataProvider.joinTable(hall, tid, JoinMode.PLAY, false, null)
        awaitMain { dataProvider.myTable != null }
        // This packet carries Zed's pid and this table's tid, so it is sent only once myTable is
        // set.
        zed.send(4) { writeByte(4); writeShort(zed.pid); writeShort(tid) }
        // The method returns once Zed has received a packet with code 15. Zed is handed back still
        // open, so callers decide when to close it.
        zed.await(15)
        return zed
    }

    /**
     * Collects the text of every TextView under a view, depth first. For example, a row holding a
     * TextView "1" and a layout with "Yan" gives ["1", "Yan"]. Unlike the hall test's version, it
     * keeps text from hidden views.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Each adapter item becomes its toString(); with no adapter the count is 0 and the list is
     * empty.
     */
    private fun ListView.items() = (0 until (adapter?.count ?: 0)).map { adapter.getItem(it).toString() }

    @Test
    fun ladderInfoComparesMyRankWithTheOtherPlayers() {
        // use closes Zed's connection when the block ends, even if an assertion fails.
        playOneGame().use { zed ->
            val info = Robolectric.buildActivity(LadderInfoActivity::class.java, Intent()
                .putExtra(LadderInfoActivity.INTENT_PARAM_OTHER_PLAYER_ID, zed.pid.toString())).setup().get()
            val players = info.findViewById<ViewGroup>(R.id.playersContainer)!!
            // Waits until both ranks are on screen before looking them up by tag.
            awaitMain { texts(players).containsAll(listOf("#1", "#2")) }
            // The loser, Zed, must rank #2 and the current player, the winner, must rank #1.
            assertEquals("#2", (players.findViewWithTag<TextView>("position_${zed.pid}")).text.toString())
            assertEquals("#1", (players.findViewWithTag<TextView>("position_${dataProvider.currentPlayerPid}")).text.toString())
        }
    }

    @Test
    fun everyStandingsCategoryShowsItsRowsAndANameOpensThePlayersPage() {
        // Zed is closed at once because only the finished game's results are needed.
        playOneGame().close()
        val standings = Robolectric.buildActivity(LadderStandingsActivity::class.java).setup().get()
        val list = standings.findViewById<RecyclerView>(R.id.standingsRecycleView)!!
        // Expected number of header cells for each category. For example, TOP_RANK expects 4 and
        // MOST_TOURNEY_GAMES_WON expects 6.
        val columns = mapOf(TypeStandingsEnum.TOP_RANK to 4, TypeStandingsEnum.MOST_WINS to 5, TypeStandingsEnum.TOP_WIN_PERCENT to 5,
            TypeStandingsEnum.MOST_GAMES_PLAYED to 4, TypeStandingsEnum.MOST_TOURNEY_GAMES_WON to 6, TypeStandingsEnum.MOST_TOURNEYS_WON to 5,
            TypeStandingsEnum.FORMER_NUMBER_ONES to 3, TypeStandingsEnum.LAST_MONTHLY_PRIZE_WINNERS to 3)
        for ((type, count) in columns) {
            // The current adapter is kept so the wait can tell when the chosen category's adapter
            // replaces it.
            val shown = list.adapter
            standings.findViewById<View>(R.id.typeStandingButton)!!.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
            // The dialog is clicked at the category's position in TypeStandingsEnum.values(), so
            // the dialog's items are taken to follow enum order.
            shadowOf(dialog).clickOnItem(TypeStandingsEnum.values().indexOf(type))
            // More than one item means the header plus at least one data row has arrived.
            awaitMain { list.adapter !== shown && (list.adapter?.itemCount ?: 0) > 1 }
            val header = list.adapter!!.createViewHolder(list, 0).also { list.adapter!!.bindViewHolder(it, 0) }
            // The header's second child holds one view per column, and type.name in the failure
            // message names the category that differs.
            assertEquals(type.name, count, ((header.itemView as ViewGroup).getChildAt(1) as ViewGroup).childCount)
        }
        val last = list.adapter
        standings.findViewById<View>(R.id.typeStandingButton)!!.performClick()
        // Item 0 is the first category in enum order; the wait below expects exactly 3 items for
        // it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog).clickOnItem(0)
        awaitMain { list.adapter !== last && (list.adapter?.itemCount ?: 0) == 3 }
        // The list keeps several rows: the one bound is not the one inflated last
        val row = list.adapter!!.createViewHolder(list, 1)
        list.adapter!!.createViewHolder(list, 1)
        list.adapter!!.bindViewHolder(row, 1)
        // Position 1 is the first row after the header, and it must show rank "1" and the winner's
        // name.
        assertTrue(texts(row.itemView).containsAll(listOf("1", "Yan")))
        // Clicking this cell starts the player page, whose intent nextStartedActivity hands to
        // Robolectric.
        row.itemView.findViewById<View>(R.id.stand4Col2)!!.performClick()
        val page = Robolectric.buildActivity(LadderPlayerInfoActivity::class.java, shadowOf(standings).nextStartedActivity).setup().get()
        // The name, the report list and the points are each polled on their own, because they may
        // arrive at different times.
        awaitMain { page.findViewById<TextView>(R.id.name)!!.text == "Yan" }
        awaitMain { (page.findViewById<RecyclerView>(R.id.report)!!.adapter?.itemCount ?: 0) == 2 }
        // The points text must be ladder_points formatted with "10", the value expected after one
        // win.
        awaitMain { page.findViewById<TextView>(R.id.points)!!.text == page.getString(R.string.ladder_points, "10") }
    }

    @Test
    fun reportRowShowsAOnePlayerTableWithoutAStartPosition() {
        val adapter = GraphicalReportRecyclerAdapter(listOf(GraphicalReportTableDescription("12/01/2026", "Game", null,
            listOf(GraphicalReportPlayerDescription(null, 1, null, "3", "Yan")))))
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val row = adapter.createViewHolder(parent, 1)
        // The extra holder is created so that row is not the most recently inflated view when it
        // is bound.
        adapter.createViewHolder(parent, 1)
        // Red is set beforehand so the check below shows that binding cleared the photo slot of
        // the missing second player.
        row.binding.secondPlayerDescription.playerPhoto.setImageDrawable(ColorDrawable(Color.RED))
        adapter.bindViewHolder(row, 1)
        // The jump text is empty while the current position shows "3".
        assertEquals("", row.binding.firstPlayerRank.graphicalJumpPos.text.toString())
        assertEquals("3", row.binding.firstPlayerRank.graphicalCurrentPos.text.toString())
        assertNull(row.binding.secondPlayerDescription.playerPhoto.drawable)
    }

    @Test
    fun ladderHallListsNewsAndFindsPlayersByName() {
        playOneGame().close()
        val hall = Robolectric.buildActivity(LadderHallActivity::class.java).setup().get()
        val lines = hall.findViewById<ListView>(R.id.hall)!!
        // Waits for the news line about the game played in playOneGame.
        awaitMain { lines.items().any { it.contains("Yan won a ladder game against Zed") } }
        // ladder_top_line formatted with 1 and "Yan" must be one of the lines.
        assertTrue(lines.items().contains(hall.getString(R.string.ladder_top_line, 1, "Yan")))

        // The lower-case fragment "ze" must find "Zed" and no one else.
        hall.findViewById<EditText>(R.id.searchName)!!.setText("ze")
        hall.findViewById<View>(R.id.searchButton)!!.performClick()
        val results = hall.findViewById<ListView>(R.id.results)!!
        awaitMain { results.items() == listOf("Zed") }
        // A name no player has gives one line with the ladder_search_none text, not an empty list.
        hall.findViewById<EditText>(R.id.searchName)!!.setText("nobody-here")
        hall.findViewById<View>(R.id.searchButton)!!.performClick()
        awaitMain { results.items() == listOf(hall.getString(R.string.ladder_search_none)) }
    }
}
