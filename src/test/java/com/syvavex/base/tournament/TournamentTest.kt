/*
 * Checks the tournament screens against the tournament API and room that StandIns serves: the list
 * with its three groups and moving countdowns, the details of each pairing type, entering a
 * tournament's room, and a failed refresh. Tournament's sort order and countdown text are then
 * tested on their own. setUp makes the tournament room and opens the API before every test, and
 * entries added to StandIns.api.tournaments appear on the next refresh. openList and details open
 * the screens and wait for their data; tearDown resets the app after each test.
 */
package com.syvavex.base.tournament

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.model.tournament.TournamentData
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.model.Tournament
import com.syvavex.ginrummy.mainhall.CreateTableActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandIns
import standin.StandIns.awaitMain
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TournamentTest {
    /**
     * Read anew each time; the !! needs a connected TCP client, so it is used only after
     * StandIns.connectApp.
     */
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @Before
    fun setUp() {
        // Evaluated only for its side effect, before openTournaments opens the API on
        // TOURNAMENT_PORT.
        StandIns.tournamentRoom
        StandIns.api.openTournaments(StandIns.TOURNAMENT_PORT)
    }

    @After
    fun tearDown() = StandIns.resetApp()

    private fun openList(): TournamentsListActivity {
        val list = Robolectric.buildActivity(TournamentsListActivity::class.java).setup().get()
        // The API starts with three tournaments, so three rows mean the first load is done; the
        // adapter may be null until then.
        awaitMain { (list.findViewById<ListView>(R.id.listView)!!.adapter?.count ?: 0) >= 3 }
        return list
    }

    /**
     * Rows are the Tournament objects themselves, so tests read names and startsIn straight from
     * them.
     */
    private fun ListView.tournaments() = (0 until adapter.count).map { adapter.getItem(it) as Tournament }

    private fun details(list: TournamentsListActivity, index: Int): List<String> {
        val view = list.findViewById<ListView>(R.id.listView)!!
        view.performItemClick(null, index, 0)
        // Robolectric records the started activity without creating it, so the details screen is
        // built from the recorded intent, which nextStartedActivity consumes.
        val details = Robolectric.buildActivity(TournamentDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val lines = details.findViewById<ListView>(R.id.lines)!!
        // Waits for a bracket line with "round" or a score line with "points", the two forms the
        // details test below expects.
        awaitMain { (lines.adapter?.count ?: 0) > 0 && (0 until lines.adapter.count).any { lines.adapter.getItem(it).toString().contains("round") || lines.adapter.getItem(it).toString().contains("points") } }
        return (0 until lines.adapter.count).map { lines.adapter.getItem(it).toString() }
    }

    @Test
    fun listShowsTheThreeGroupsWithCountdownsThatMove() {
        StandIns.connectApp("Amy")
        val list = openList()
        val view = list.findViewById<ListView>(R.id.listView)!!
        assertEquals(listOf("Winter Cup", "Spring Open", "Autumn League"), view.tournaments().map { it.getName() })
        // getView builds a new cell for the second, pending tournament; its countdown must start 1
        // h 50 to 59 min away.
        val pending = view.adapter.getView(1, null, view) as TournamentCell
        val before = pending.findViewById<TextView>(R.id.startsIn)!!.text.toString()
        assertTrue(before, before.matches(Regex("1hr:5\\dmin:\\d\\d")))
        // Sleeping past a second makes the seconds field differ when refreshTime recomputes it.
        Thread.sleep(1100)
        pending.refreshTime()
        assertNotEquals(before, pending.findViewById<TextView>(R.id.startsIn)!!.text.toString())
        // Started and finished tournaments show their status text in startsIn instead of a
        // countdown.
        assertEquals(list.getString(R.string.tournaments_status_in_progress), view.tournaments()[0].startsIn)
        assertEquals(list.getString(R.string.tournaments_status_finished), view.tournaments()[2].startsIn)

        // A copy of the pending entry with a new TourneyID and name is added, and the refresh
        // button must bring the count to four.
        StandIns.api.tournaments.add(HashMap(StandIns.api.tournaments[1]).apply { put("TourneyID", 4L); put("Name", "Late Open") })
        list.findViewById<View>(R.id.refreshButton)!!.performClick()
        awaitMain { view.adapter.count == 4 }
    }

    @Test
    fun detailsShowTheBracketsOfTheThreePairingTypes() {
        StandIns.connectApp("Bo")
        val list = openList()
        // Each tournament uses a different pairing type; "-" fills an empty seat or an undecided
        // winner, and player lines show a rating in brackets.
        assertTrue(details(list, 0).containsAll(listOf("Ada (1500)", " round 1: Ada vs Ben, winner Ada", " round 2: Ed vs -, winner -")))
        assertTrue(details(list, 1).containsAll(listOf("Winners round 1: Ada vs Ben, winner -", "Final round 1: - vs -, winner -")))
        assertTrue(details(list, 2).containsAll(listOf("Ada: 2 points", "Ben: 1 points", "Cy: 0 points")))
    }

    @Test
    fun enteringTheRoomMovesTheClientThereAndTablesTakeTheRules() {
        // The hall is built before the client moves, so it can be resumed afterwards and show the
        // tournament.
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup()
        StandIns.connectApp("Cat")
        val list = openList()
        list.findViewById<ListView>(R.id.listView)!!.performItemClick(null, 0, 0)
        val details = Robolectric.buildActivity(TournamentDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // More than eight lines means the details have loaded before Enter is pressed.
        awaitMain { details.findViewById<ListView>(R.id.lines)!!.adapter?.count ?: 0 > 8 }
        details.findViewById<View>(R.id.enterButton)!!.performClick()
        // Entering moves the client: Cat is connected to the tournament room and, checked next, no
        // longer to the game server.
        awaitMain { dataProvider.currentPlayer?.name == "Cat" && StandIns.tournamentRoom.isConnected("Cat") }
        assertTrue(!StandIns.game.isConnected("Cat"))

        hall.resume()
        assertEquals("Winter Cup", hall.get().title)
        hall.get().findViewById<View>(R.id.createTableButton)!!.performClick()
        // Create Table is started for a result, carrying the tournament's rules as string extras.
        val create = shadowOf(hall.get()).nextStartedActivityForResult.intent
        assertEquals(CreateTableActivity::class.java.name, create.component?.className)
        assertEquals("100", create.getStringExtra("RULE_POINTS"))
        assertEquals("30", create.getStringExtra("RULE_TIME"))
        assertEquals("GIN", create.getStringExtra("RULE_GAMETYPE"))
        dataProvider.tournament = null
    }

    @Test
    fun failedRefreshShowsTheErrorAndLeavesTheListUsable() {
        StandIns.connectApp("Dan")
        val list = openList()
        // A copy of the first entry with id 9 and TimeControl "soon" makes the refresh fail; the
        // error dialog shows try_again while the button and the three old rows remain.
        StandIns.api.tournaments.add(HashMap(StandIns.api.tournaments[0]).apply { put("TourneyID", 9L); put("TimeControl", "soon") })
        list.findViewById<View>(R.id.refreshButton)!!.performClick()
        awaitMain { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text == list.getString(R.string.try_again) }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.refreshButton)!!.visibility)
        assertEquals(3, list.findViewById<ListView>(R.id.listView)!!.adapter.count)
    }

    @Test
    fun tournamentsWithAnUnknownStatusOrNoStartTimeSortAndShowNoTime() {
        fun tournament(status: String, start: String? = null) =
            Tournament(TournamentData(name = "T", timeControl = "100/30/GIN", status = status, pairingType = 1, startTime = start))
        val dated = tournament("P", "Jan 05 2027 8:00PM")
        val undated = tournament("P")
        val unknown = tournament("?")
        // Among pending tournaments one without a start time sorts first, then dated ones, and an
        // unknown status "?" sorts after both.
        assertEquals(listOf(undated, dated, unknown), listOf(unknown, dated, undated).sorted())
        // A Tournament built from just an id has no start time, and its start text is empty.
        assertEquals("", Tournament(7L).startTimeInString)
    }

    @Test
    fun countdownTextCountsHoursMinutesAndDays() {
        // Start times are written in this pattern in New York time, the form these tests give
        // Tournament.
        val format = DateTimeFormatter.ofPattern("MMM dd yyyy h:mma", Locale.US)
        fun startingIn(seconds: Long) = Tournament(TournamentData(name = "T", timeControl = "100/30/GIN", status = "P", pairingType = 1,
            startTime = ZonedDateTime.now(ZoneId.of("America/New_York")).plusSeconds(seconds).format(format))).startsIn
        // The pattern drops seconds, so 3725 s ahead becomes a start 3665 to 3725 s away, shown as
        // 1hr:01 or 1hr:02; 600 s gives just under ten minutes, and 49 hours shows only the day
        // count.
        assertTrue(startingIn(3725).matches(Regex("1hr:0[12]min:\\d\\d")))
        assertTrue(startingIn(600).matches(Regex("0\\dmin:\\d\\d")))
        assertEquals("2 days", startingIn(2 * 86400 + 3600))
    }
}
