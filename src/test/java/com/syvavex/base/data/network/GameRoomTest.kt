/*
 * Checks the app's connection to the StandIns game room. It covers following the lobby and a table
 * with a second RoomClient and reconnecting after a drop or a short outage. It also covers giving
 * up after a long outage or repeated drops, refusing a forged session, ignoring unknown packets,
 * and disconnecting after a long pause. client and state are read through singletons on each use,
 * so each read sees the current client and state. Some tests idle the Robolectric main looper to
 * push timers forward.
 */
package com.syvavex.base.data.network

import android.os.Looper
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.game.model.ConnectionStateModel
import com.syvavex.base.game.model.ConnectionStateModel.STATE
import com.syvavex.base.listeners.OnServerIssuesListener
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.TableOptions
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
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain
import standin.StandIns.latestMessage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.lang.ref.WeakReference
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameRoomTest {
    private val client: TCPClient
        get() = BaseApplication.instance.connectManager.tcpClient!!
    private val state: STATE
        get() = ConnectManager.instance.stateModel.state

    @After
    fun tearDown() = StandIns.resetApp()

    /**
     * Sends code 3 with -1 as the table id, followed by the options' own stream form.
     */
    private fun createTable(owner: RoomClient, options: TableOptions) = owner.send(3) {
        writeShort(-1)
        options.writeToStream(this)
    }

    @Test
    fun lobbyFollowsTwoClientsAndSurvivesADrop() {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup()
        StandIns.connectApp("Ann")
        RoomClient("Ben").use { ben ->
            val dataProvider = client.dataProvider
            awaitMain { dataProvider.getPlayer(ben.pid)?.name == "Ben" }
            var lagTold = false
            // The listener only sets lagTold, and probeLag on the room must reach it.
            dataProvider.addLagListener(object : DataProvider.LagListener {
                override fun lagChange() { lagTold = true }
            })
            StandIns.game.probeLag()
            awaitMain { lagTold }

            createTable(ben, GinrummyTableOptions().apply { maxPoints = 150 })
            awaitMain { dataProvider.getTables().singleOrNull()?.getPlayer(0)?.name == "Ben" }
            val table = dataProvider.getTables().single()
            // The owner and the options, here maxPoints 150, come from the creator's packet.
            assertEquals(ben.pid, table.owner)
            assertEquals(150, table.opt.maxPoints)

            // joinTable must return true, and the join counts as done only when myTable is that
            // same table object.
            assertTrue(dataProvider.joinTable(hall.get(), table.tid, SendMessageHelper.JoinMode.PLAY, false, null))
            awaitMain { dataProvider.myTable === table }
            assertEquals("Ann", table.getPlayer(1)?.name)
            // With the creator and the app both seated, the table counts everyone as playing.
            assertTrue(table.isAllPlaying)

            val states = ArrayList<STATE>()
            val stateListener = object : ConnectionStateModel.OnChangeConnectionStateListener {
                override fun onStateUpdate(state: STATE) { states.add(state) }
            }
            // The map holds a WeakReference, so the local stateListener keeps the listener
            // reachable for the test.
            ConnectManager.instance.stateModel.listeners["test"] = WeakReference(stateListener)
            StandIns.game.dropConnection("Ann")
            // The drop must pass through RECONNECT_STATE, then end connected as the same player,
            // with the other player and the table back.
            awaitMain { STATE.RECONNECT_STATE in states }
            awaitMain { state == STATE.CONNECTED_STATE && dataProvider.currentPlayer?.name == "Ann" }
            awaitMain { dataProvider.getPlayer(ben.pid) != null && dataProvider.getTables().size == 1 }

            val annPid = dataProvider.currentPlayerPid
            client.disconnect()
            // After the app disconnects, ben waits for a code 3 packet whose first short is the
            // app's pid. The room must then stop reporting the app as connected.
            ben.await(3) { it.readShort().toInt() == annPid }
            awaitMain { !StandIns.game.isConnected("Ann") }
        }
    }

    @Test
    fun sessionTheApiDidNotIssueIsRefused() {
        StandIns.game
        var error: ConnectManager.NetworkError? = null
        val listener = object : OnServerIssuesListener {
            override fun onErrorOccurred(e: ConnectManager.NetworkError?) { error = e }
            override fun showClientMessage(title: String?, error: String?) {}
            override fun onConnectionLost() {}
            override fun onConnectionEstablished() {}
        }
        client.registerOnErrorListener(listener)
        try {
            StandIns.signIn("Cid")
            BaseApplication.instance.connectManager.tcpClient!!.let {
                // The session is replaced after signing in, so the connect presents a session the
                // api never issued.
                com.syvavex.base.httpserver.HTTPClient.instance.session = "forged"
                it.setHost("127.0.0.1", StandIns.GAME_PORT)
                it.connectionModule.connect()
            }
            awaitMain { error != null }
            assertEquals(ConnectManager.NetworkError.INCORRECT_LOGIN_PARAMETERS, error)
            // The refusal ends disconnected with no socket thread.
            assertEquals(STATE.DISCONNECTED_STATE, state)
            assertNull(client.socketThread)
        } finally {
            client.unregisterOnErrorListener(listener)
        }
    }

    @Test
    fun unknownAndMalformedPacketsLeaveTheModelAlone() {
        val receiver = Receiver.getInstance(client)
        // An unknown code 200 with an empty stream must change nothing.
        receiver.launchReceiver(200, DataInputStream(ByteArrayInputStream(ByteArray(0))))
        val join = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeShort(7); writeUTF("Dee") } }
        // The bytes in join, a pid of 7 and a name, go in under code 2. Any exception is caught,
        // and no player may appear afterwards.
        runCatching { receiver.launchReceiver(2, DataInputStream(ByteArrayInputStream(join.toByteArray()))) }
        assertNull(client.dataProvider.getPlayer(7))
        assertTrue(client.dataProvider.getPlayersList().isEmpty())
    }

    @Test
    fun shortOutageIsRiddenOutAndOnePastTheWindowEndsAtTheLogin() {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup()
        StandIns.connectApp("Tam")
        val pid = client.dataProvider.currentPlayerPid
        // The state leaves connected, and within the 20_000 wait it returns as the same pid.
        StandIns.game.outage(8_000)
        awaitMain { state != STATE.CONNECTED_STATE }
        awaitMain(20_000) { state == STATE.CONNECTED_STATE && client.dataProvider.currentPlayer?.name == "Tam" }
        assertEquals(pid, client.dataProvider.currentPlayerPid)

        StandIns.game.outage(3_000)
        awaitMain { state != STATE.CONNECTED_STATE }
        // After the second outage, 61 seconds of idle looper must leave the client disconnected.
        // The login screen must then be started with the disconnected message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        awaitMain { state == STATE.DISCONNECTED_STATE }
        val login = shadowOf(hall.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        Robolectric.buildActivity(LoginActivity::class.java, login).setup()
        assertEquals(hall.get().getString(R.string.disconnected_message), latestMessage())
        // Waits until the room's port accepts a socket again.
        awaitMain { runCatching { Socket("127.0.0.1", StandIns.GAME_PORT).close() }.isSuccess }
    }

    @Test
    fun reconnectTheRoomRefusesShowsTheRoomsText() {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup()
        StandIns.connectApp("Hap")
        // The account has logged in elsewhere since, so the app's session is over
        StandIns.api.openSession(StandIns.api.user("Hap"))
        // The drop makes the reconnect fail, and the login screen shows the room's LOGIN_NONEXIST
        // text.
        StandIns.game.dropConnection("Hap")
        awaitMain { state == STATE.DISCONNECTED_STATE }
        Robolectric.buildActivity(LoginActivity::class.java, shadowOf(hall.get()).nextStartedActivity).setup()
        awaitMain { latestMessage() == hall.get().getString(R.string.LOGIN_NONEXIST) }
    }

    @Test
    fun threeDropsWithinThirtySecondsStopTheReconnecting() {
        // Three recorded shutdowns block reconnecting, so reconnect leaves the state disconnected
        // with no socket thread.
        repeat(3) { client.addShutdown() }
        assertTrue(client.cannotReconnect())
        client.connectionModule.reconnect()
        assertEquals(STATE.DISCONNECTED_STATE, state)
        assertNull(client.socketThread)

        // Moving the first shutdown 31_000 ms back puts it outside the thirty-second window, and
        // reconnecting is allowed again.
        client.shutdowns[0] -= 31_000
        assertFalse(client.cannotReconnect())
    }

    @Test
    fun idleAppDisconnectsAfterFiveMinutesUnlessItComesBack() {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup()
        StandIns.connectApp("Eve")

        hall.pause()
        // Four paused minutes followed by a resume keep the connection. The second pause of five
        // minutes with no resume drops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        hall.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(StandIns.game.isConnected("Eve"))

        hall.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        awaitMain { !StandIns.game.isConnected("Eve") }
    }
}
