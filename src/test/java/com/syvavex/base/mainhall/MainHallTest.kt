/*
 * Runs the main hall against StandIns with other players acting through RoomClient connections
 * that send raw packets. openHall builds MainHallActivity and only then connects the app under a
 * given name. The hall's state is read two ways: from the data provider's tables, and from the
 * rows the RecyclerView actually lays out, which rows() measures and lays out itself. Refusals are
 * checked through latestMessage, dialogs through ShadowAlertDialog, and tearDown resets the app
 * after each test.
 */
package com.syvavex.base.mainhall

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.mainhall.createtable.BooleanValueSelectorView
import com.syvavex.base.mainhall.createtable.IntegerValueSelectorView
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.model.BaseTable
import com.syvavex.ginrummy.Ginrummy
import com.syvavex.ginrummy.mainhall.CreateTableActivity
import com.syvavex.ginrummy.model.GinrummyTableOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import standin.ApiServer
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain
import standin.StandIns.latestMessage

@RunWith(RobolectricTestRunner::class)
class MainHallTest {
    /**
     * This getter re-reads the live connection each time, and the !! throws until connectApp has
     * set up a TCP client.
     */
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @After
    fun tearDown() = StandIns.resetApp()

    private fun openHall(name: String): ActivityController<MainHallActivity> {
        // The activity exists before connectApp runs. Callers get the controller, not the
        // activity, so they can reach either.
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup()
        StandIns.connectApp(name)
        return hall
    }

    /**
     * The table options are written after -1 in a packet with code 3; the ladder and account tests
     * build the same packet inline.
     */
    private fun RoomClient.createTable(options: GinrummyTableOptions) = send(3) {
        writeShort(-1)
        options.writeToStream(this)
    }

    /** The texts each row of the hall shows, laid out as on screen. */
    private fun rows(hall: MainHallActivity): List<List<String>> {
        // The hall is asked to refresh its list before the rows are read.
        hall.updateTables()
        val list = hall.findViewById<RecyclerView>(R.id.tables)!!
        // The list is measured and laid out in an exact 1000 by 2000 box so it attaches child
        // views; without a layout pass a RecyclerView has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // There is one list per laid-out row. For example, one open table gives a single list
        // holding that row's visible texts.
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views are skipped together with their children. That is how a GONE Play button
        // leaves no "Play" text in a row.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Closes the dialog in front; Messenger shows the next one only once that is done. */
    private fun dismissLatest() {
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Idling the main looper runs the work posted by the dismissal before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * single() fails on zero or several tables, so callers first wait until exactly one table
     * exists.
     */
    private fun table(): BaseTable = dataProvider.getTables().single()

    /** Picks the item of the hall's menu that has the title, as a tap does. */
    private fun MainHallActivity.pick(title: Int) {
        // RoboMenu lets the hall fill a menu with no toolbar on screen. The item is matched by its
        // title text, and single() needs exactly one match.
        val menu = RoboMenu(this)
        onCreateOptionsMenu(menu)
        onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.single { it.title == getString(title) })
    }

    @Test
    fun logOutThenAnotherAccountEntersTheRoomAsItself() {
        // Saul is registered only if StandIns.api does not know him yet, so this line works either
        // way.
        StandIns.api.user("Saul") ?: StandIns.api.register("Saul", "secret")
        val hall = openHall("Rolf").get()
        // The live session is saved first, so the null check after logout shows that logout
        // cleared it.
        LoginPreference.instance.savedSession = HTTPClient.instance.session
        hall.pick(R.string.menu_logout)
        assertNull(LoginPreference.instance.savedSession)
        // Logout must start LoginActivity, and that same intent builds the login screen below.
        val loginIntent = shadowOf(hall).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, loginIntent.component?.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<EditText>(R.id.userName)!!.setText("Saul")
        login.findViewById<EditText>(R.id.password)!!.setText("secret")
        login.findViewById<View>(R.id.loginButton)!!.performClick()
        // The login screen's log-in switches the connected player from Rolf to Saul without a new
        // hall.
        awaitMain { dataProvider.currentPlayer?.name == "Saul" }

        // A guest's log-in from the login screen left under the hall replaces the live connection's player
        login.findViewById<View>(R.id.guestButton)!!.performClick()
        awaitMain { dataProvider.currentPlayer?.name?.startsWith("Guest") == true }
    }

    @Test
    fun buyTicketsAsksAnUnregisteredPlayerToRegister() {
        val hall = openHall("Uli").get()
        // Registration is marked incomplete so that buying tickets is refused.
        HTTPClient.instance.setRegistrationComplete(false)
        hall.pick(R.string.buy_tickets)
        assertEquals(hall.getString(R.string.full_registration_required), latestMessage())
        // No activity is started: only the message shows and the shop is not opened.
        assertNull(shadowOf(hall).nextStartedActivity)
    }

    @Test
    fun hallFollowsTablesAsTheyOpenFillAndClose() {
        val hall = openHall("Kim").get()
        // Both extra players are closed by use when their blocks end, in reverse order.
        RoomClient("Lou").use { lou ->
            RoomClient("Max").use { max ->
                lou.createTable(GinrummyTableOptions().apply { maxPoints = 150 })
                // singleOrNull ends the wait only when there is exactly one row and it names Lou.
                awaitMain { rows(hall).singleOrNull()?.contains("Lou") == true }
                val row = rows(hall).single()
                // The row must show, among its texts, the 150 points set in the options, the
                // creator's name and a Play button while a seat is open.
                assertTrue(row.containsAll(listOf("1", "Free", "150 pts", "Lou", "1500", "Play")))

                val tid = table().tid
                // Max's packet with code 2 carries the tid and the PLAY join mode value.
                max.send(2) { writeShort(tid); writeByte(JoinMode.PLAY.value) }
                awaitMain { rows(hall).single().contains("Max") }
                // Once Max is seated, Play is hidden, so texts() no longer reports it.
                assertFalse(rows(hall).single().contains("Play"))

                lou.send(2) { writeShort(tid); writeByte(JoinMode.LEAVE.value) }
                max.send(2) { writeShort(tid); writeByte(JoinMode.LEAVE.value) }
                // The row goes away only after both players have left.
                awaitMain { rows(hall).isEmpty() }
            }
        }
    }

    @Test
    fun aRowOfALadderTableReusedForAnotherTableLosesTheLadderIcon() {
        val hall = openHall("Ray").get()
        RoomClient("Sue").use { sue ->
            RoomClient("Tom").use { tom ->
                sue.createTable(GinrummyTableOptions().apply { ladder = true })
                tom.createTable(GinrummyTableOptions())
                // Both tables must be listed before the row positions are worked out.
                awaitMain { rows(hall).size == 2 }
                val list = hall.findViewById<RecyclerView>(R.id.tables)!!
                // Row order is taken as ascending tid. With two tables ladderPosition is 0 or 1,
                // and 1 - ladderPosition is the other table: 0 gives 1, and 1 gives 0.
                val ladderPosition = dataProvider.getTables().sortedBy { it.tid }.indexOfFirst { it.isLadderGame }
                // One holder is bound twice, first to the ladder table and then to the plain one,
                // as happens when a row is reused.
                val row = list.adapter!!.createViewHolder(list, 0)
                list.adapter!!.bindViewHolder(row, ladderPosition)
                assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.ladderImageSecond)!!.visibility)
                list.adapter!!.bindViewHolder(row, 1 - ladderPosition)
                // Binding the plain table must hide the icon that the first bind showed.
                assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.ladderImageSecond)!!.visibility)
            }
        }
    }

    @Test
    fun playTakesAFreeSeatAndLeavingBringsTheHallBack() {
        val hall = openHall("Ned").get()
        RoomClient("Oda").use { oda ->
            oda.createTable(GinrummyTableOptions())
            awaitMain { rows(hall).isNotEmpty() }
            val list = hall.findViewById<RecyclerView>(R.id.tables)!!
            // The Play button of the first laid-out row is clicked; rows() inside the wait has
            // already laid the list out.
            list.getChildAt(0).findViewById<View>(R.id.secondPlay)!!.performClick()
            awaitMain { dataProvider.myTable != null }
            // The joining player must be placed as blackPlayer.
            assertEquals("Ned", table().blackPlayer?.name)

            dataProvider.leaveTable(hall, true)
            // Waits until Oda gets a packet with code 11 whose first short is this table's tid, so
            // the leave has reached the room before the checks.
            oda.await(11) { it.readShort().toInt() == table().tid }
            assertNull(dataProvider.myTable)
            // Leaving the table starts MainHallActivity.
            assertEquals(MainHallActivity::class.java.name, shadowOf(hall).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun createdTableReachesBothClientsWithItsOptions() {
        val hallController = openHall("Pia")
        val hall = hallController.get()
        RoomClient("Quin").use { quin ->
            hall.findViewById<View>(R.id.createTableButton)!!.performClick()
            // The create button starts CreateTableActivity for a result, and that request's intent
            // builds the screen.
            val request = shadowOf(hall).nextStartedActivityForResult
            val create = Robolectric.buildActivity(CreateTableActivity::class.java, request.intent).setup().get()
            // In the top container, the first spinner's selection 2 is the value checked below as
            // 200 points. The second spinner is set by GameType ordinal, so its items follow enum
            // order.
            val selectors = create.findViewById<ViewGroup>(R.id.topOptionsContainer)!!
            (selectors.getChildAt(0) as IntegerValueSelectorView).getChildAt(1).let { (it as Spinner).setSelection(2) }
            (selectors.getChildAt(1) as IntegerValueSelectorView).getChildAt(1).let { (it as Spinner).setSelection(Ginrummy.GameType.OKL.ordinal) }
            // Idling runs the selection callbacks before the middle options are read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // The second boolean selector's checkbox is the one read back below as inviteOnly.
            val middle = create.findViewById<ViewGroup>(R.id.middleOptionsContainer)!!
            ((middle.getChildAt(1) as BooleanValueSelectorView).getChildAt(0) as CheckBox).isChecked = true
            create.findViewById<View>(R.id.createButton)!!.performClick()
            // The hall gets the create screen's result code and intent by hand, through
            // receiveResult.
            shadowOf(hall).receiveResult(request.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)

            // Quin sees the new table in a packet with code 4. Its first short is skipped, and the
            // options are decoded from the rest.
            val packet = quin.await(4)
            packet.data.readShort()
            val seen = GinrummyTableOptions(packet.data)
            assertEquals(200, seen.maxPoints)
            assertEquals(Ginrummy.GameType.OKL, seen.gameType)
            assertTrue(seen.inviteOnly)
            awaitMain { dataProvider.myTable != null }
            val options = table().opt as GinrummyTableOptions
            assertEquals(200, options.maxPoints)
            assertEquals(Ginrummy.GameType.OKL, options.gameType)
            // The creator must hold seat 0.
            assertEquals("Pia", table().getPlayer(0)?.name)
        }
    }

    @Test
    fun joinsAreRefusedAsTheLobbyRulesSay() {
        val hall = openHall("Ray").get()
        RoomClient("Sue").use { sue ->
            RoomClient("Ted").use { ted ->
                sue.createTable(GinrummyTableOptions().apply { inviteOnly = true })
                awaitMain { dataProvider.getTables().size == 1 }
                // An invite-only table makes joinTable return false and show
                // join_table_invite_only.
                assertFalse(dataProvider.joinTable(hall, table().tid, JoinMode.PLAY, false, null))
                assertEquals(hall.getString(R.string.join_table_invite_only), latestMessage())

                // Sue leaves so the table closes, and the wait for an empty list makes the next
                // table the only one.
                sue.send(2) { writeShort(table().tid); writeByte(JoinMode.LEAVE.value) }
                awaitMain { dataProvider.getTables().isEmpty() }
                sue.createTable(GinrummyTableOptions())
                awaitMain { dataProvider.getTables().size == 1 }
                ted.send(2) { writeShort(table().tid); writeByte(JoinMode.PLAY.value) }
                // Once Ted takes the free seat, every seat is playing and a further PLAY join is
                // too full.
                awaitMain { table().isAllPlaying }
                assertFalse(dataProvider.joinTable(hall, table().tid, JoinMode.PLAY, false, null))
                assertEquals(hall.getString(R.string.join_table_too_full), latestMessage())
                // A tid that no table has gives join_table_not_found, even in WATCH mode.
                assertFalse(dataProvider.joinTable(hall, 42, JoinMode.WATCH, false, null))
                assertEquals(hall.getString(R.string.join_table_not_found), latestMessage())

                // A cost of 4 makes this a paid table, which both checks below refuse for
                // different reasons.
                ted.createTable(GinrummyTableOptions().apply { cost = 4 })
                awaitMain { dataProvider.getTables().size == 2 }
                val paid = dataProvider.getTables().single { it.opt.cost == 4 }
                // Watching without a watch ticket is refused first; then playing is refused for
                // lack of money.
                assertFalse(dataProvider.joinTable(hall, paid.tid, JoinMode.WATCH, false, null))
                assertEquals(hall.getString(R.string.join_table_no_watch_ticket), latestMessage())
                assertFalse(dataProvider.joinTable(hall, paid.tid, JoinMode.PLAY, false, null))
                assertEquals(hall.getString(R.string.join_table_not_money), latestMessage())
                // The last message dialog is closed before the test ends.
                dismissLatest()
            }
        }
    }

    @Test
    fun paidTableAsksForEnoughTicketsThenForTheTerms() {
        // Uma is created only if missing. Her API record then gets FLAG_MONEY and a balance of 1.
        StandIns.api.user("Uma") ?: StandIns.api.register("Uma", "secret")
        StandIns.api.user("Uma").apply { flags = flags or ApiServer.FLAG_MONEY; balance = 1.0 }
        val hall = openHall("Uma").get()
        // The app's own copy of the user info is given the same flag and balance as the API
        // record.
        HTTPClient.instance.currentUserInfo!!.apply { flags = ApiServer.FLAG_MONEY; accountBalance = 1f }
        RoomClient("Vic").use { vic ->
            vic.createTable(GinrummyTableOptions().apply { cost = 4 })
            awaitMain { dataProvider.getTables().size == 1 }
            // A balance of 1 is below the cost of 4, so the join is refused with
            // join_table_too_poor.
            assertFalse(dataProvider.joinTable(hall, table().tid, JoinMode.PLAY, false, null))
            assertEquals(hall.getString(R.string.join_table_too_poor), latestMessage())
            dismissLatest()

            // Both copies are raised to 10, above the cost of 4. joinTable still returns false but
            // starts TermsActivity, and accepting the terms seats the player.
            HTTPClient.instance.currentUserInfo!!.accountBalance = 10f
            StandIns.api.user("Uma").balance = 10.0
            assertFalse(dataProvider.joinTable(hall, table().tid, JoinMode.PLAY, false, null))
            val terms = Robolectric.buildActivity(TermsActivity::class.java, shadowOf(hall).nextStartedActivity).setup().get()
            terms.findViewById<View>(R.id.acceptButton)!!.performClick()
            awaitMain { dataProvider.myTable != null }
        }
    }
}
