package com.syvavex.ginrummy.game

import android.content.DialogInterface
import android.widget.Button
import com.syvavex.base.BaseApplication
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.ginrummy.Ginrummy
import com.syvavex.ginrummy.game.model.GameState
import com.syvavex.ginrummy.model.GinrummyTableOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain

/** A hand at a table of the app and another player: start, deal, pass, take the upcard, discard, and an abort. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @After
    fun tearDown() = StandIns.resetApp()

    /** The other player's moves go out in the protocol's move encoding, keyed by the game's number. */
    private fun RoomClient.play(command: Int, tid: Int) = send(4) { writeByte(command); writeShort(pid); writeShort(tid) }

    @Test
    fun aHandIsDealtAndPlayedUntilBothAbort() {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup().get()
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            ivo.send(3) { writeShort(-1); GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX }.writeToStream(this) }
            awaitMain { dataProvider.getTables().isNotEmpty() }
            val tid = dataProvider.getTables().single().tid
            dataProvider.joinTable(hall, tid, SendMessageHelper.JoinMode.PLAY, true, null)
            awaitMain { dataProvider.myTable != null }
            assertEquals(GameActivity::class.java.name, shadowOf(hall).nextStartedActivity.component?.className)
            val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
            val state = game.state

            // Both players start: the app through its status line's button
            val button = game.findViewById<Button>(com.syvavex.base.R.id.button)!!
            awaitMain { button.text.toString() == "Start" }
            button.performClick()
            ivo.play(1, tid)
            awaitMain { state.isGameInProgress && state.myPile!!.cards.none { it.isUnknown } && state.getPile(GameState.PileType.CENTER_CARDS)!!.size() == 1 }
            assertEquals(10, state.myPile!!.size())
            val upcard = state.getPile(GameState.PileType.CENTER_CARDS)!!.cards[0]

            // The dealer passes; the app takes the upcard and discards another card
            ivo.play(3, tid)
            awaitMain { state.isMyTurn && button.text.toString() == "Pass" }
            state.takeCard()
            state.sendMoveToServer(upcard, true, false)
            awaitMain { state.myPile!!.size() == 11 }
            val discard = state.myPile!!.cards.first { it != upcard }
            state.putCard()
            state.sendMoveToServer(discard, false, false)
            assertEquals(10, state.myPile!!.size())
            assertEquals(listOf(discard), state.getPile(GameState.PileType.CENTER_CARDS)!!.cards)
            awaitMain { !state.isMyTurn }
            val trid = ivo.await(7) { it.readShort(); it.readShort(); it.readShort().toInt() == 4 }.data.run {
                repeat(3) { readShort() }
                String(readNBytes(readUnsignedByte()))
            }
            val moves = generateSequence { ivo.await(8).data.run { repeat(2) { readShort() }; readInt(); readNBytes(readUnsignedShort()) } }
                .map { bytes -> String(ByteArray(bytes.size) { (bytes[it] - trid[it % trid.length].code).toByte() }, Charsets.ISO_8859_1) }
            assertEquals(listOf("PC$upcard", "CN$upcard", "NC$discard"), moves.take(3).toList())

            // Both ask to abort, the app from its menu: the game is called off
            ivo.play(5, tid)
            game.onMenuItemClick(GameActivity.MENU_ABORT)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            awaitMain { !state.isGameInProgress }
        }
    }
}
