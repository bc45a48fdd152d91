package com.syvavex.ginrummy.game

import android.content.DialogInterface
import android.widget.Button
import android.widget.ListView
import com.lirina.ginrummy.R
import com.syvavex.base.BaseApplication
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.game.model.NotificationService
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.ginrummy.Ginrummy
import com.syvavex.ginrummy.game.model.GameState
import com.syvavex.ginrummy.game.model.Hit
import com.syvavex.ginrummy.game.model.Meld
import java.util.Random
import com.syvavex.ginrummy.model.GinrummyTableOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.syvavex.ginrummy.game.model.Card
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain

/** Hands at a table of the app and another player, who speaks the protocol directly. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @After
    fun tearDown() = StandIns.resetApp()

    /** The other player's moves go out in the protocol's move encoding, keyed by the game's number. */
    private fun RoomClient.play(command: Int, tid: Int) = send(4) { writeByte(command); writeShort(pid); writeShort(tid) }

    private class Hand(val screen: ActivityController<GameActivity>, val tid: Int, val upcard: Card, val opponentHand: List<Card>, val trid: String) {
        /** A move in the protocol's encoding: each byte shifted by the game number's digits. */
        val game: GameActivity get() = screen.get()

        fun code(move: ByteArray, sign: Int) = ByteArray(move.size) { (move[it] + sign * trid[it % trid.length].code).toByte() }
    }

    /** The data of the next game action of this kind the player is told of. */
    private fun RoomClient.gameData(action: Int) = await(7) { it.readShort(); it.readShort(); it.readShort().toInt() == action }.data.run {
        repeat(3) { readShort() }
        String(readNBytes(readUnsignedByte()))
    }

    private fun RoomClient.move(hand: Hand, move: String) = send(13) {
        writeShort(hand.tid)
        writeInt(0)
        hand.code(move.toByteArray(Charsets.ISO_8859_1), 1).let { writeByte(it.size); write(it) }
    }

    /** The app joins the other player's table, both start, and the first hand is dealt. */
    private fun deal(opponent: RoomClient, options: GinrummyTableOptions): Hand {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup().get()
        opponent.send(3) { writeShort(-1); options.writeToStream(this) }
        awaitMain { dataProvider.getTables().isNotEmpty() }
        val tid = dataProvider.getTables().single().tid
        dataProvider.joinTable(hall, tid, SendMessageHelper.JoinMode.PLAY, true, null)
        awaitMain { dataProvider.myTable != null }
        assertEquals(GameActivity::class.java.name, shadowOf(hall).nextStartedActivity.component?.className)
        val screen = Robolectric.buildActivity(GameActivity::class.java).setup()
        val game = screen.get()
        val state = game.state

        // Both players start: the app through its status line's button
        val button = game.findViewById<Button>(com.syvavex.base.R.id.button)!!
        awaitMain { button.text.toString() == "Start" }
        button.performClick()
        opponent.play(1, tid)
        awaitMain { state.isGameInProgress && state.myPile!!.cards.none { it.isUnknown } && state.getPile(GameState.PileType.CENTER_CARDS)!!.size() == 1 }
        assertEquals(10, state.myPile!!.size())
        val trid = opponent.gameData(4)
        val opponentHand = Card.parseCards(opponent.await(29).data.run { readShort(); readShort(); readUTF() })
        return Hand(screen, tid, state.getPile(GameState.PileType.CENTER_CARDS)!!.cards[0], opponentHand, trid)
    }

    @Test
    fun aHandIsDealtAndPlayedUntilBothAbort() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            val hand = deal(ivo, GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX })
            val (game, tid, upcard) = Triple(hand.game, hand.tid, hand.upcard)
            val state = game.state
            val button = game.findViewById<Button>(com.syvavex.base.R.id.button)!!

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
            val nextMove = {
                val bytes = ivo.await(8).data.run { repeat(2) { readShort() }; readInt(); readNBytes(readUnsignedShort()) }
                String(hand.code(bytes, -1), Charsets.ISO_8859_1)
            }
            assertEquals(listOf("PC$upcard", "CN$upcard", "NC$discard"), List(3) { nextMove() })

            // The dealer draws from the stock and throws the card it drew; the app draws from the stock too
            ivo.move(hand, "PS##")
            val drawn = nextMove()
            ivo.move(hand, "SC" + drawn.substring(2))
            awaitMain { state.isMyTurn }
            state.takeCard()
            state.sendMoveToServer(Card(), true, true)
            awaitMain { state.myPile!!.size() == 11 && state.myPile!!.cards.none { it.isUnknown } }

            // Away from the table while the game runs, a notification says so; back at it, it goes
            val app = shadowOf(RuntimeEnvironment.getApplication())
            hand.screen.pause()
            assertEquals(NotificationService::class.java.name, app.nextStartedService.component?.className)
            hand.screen.resume()
            assertEquals(NotificationService::class.java.name, app.nextStoppedService.component?.className)

            // Both ask to abort, the app from its menu: the game is called off
            ivo.play(5, tid)
            game.onMenuItemClick(GameActivity.MENU_ABORT)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            awaitMain { !state.isGameInProgress }
        }
    }

    @Test
    fun aKnockIsShownContinuedAndScoredThenTheNextHandIsDealt() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            val hand = deal(ivo, GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX; maxPoints = 500 })
            val state = hand.game.state

            // The dealer takes the upcard and knocks with the best meld, whatever its deadwood
            ivo.move(hand, "CS${hand.upcard}")
            ivo.send(16) { writeShort(ivo.pid); writeShort(hand.tid); writeShort(1); writeByte(2); write("-1".toByteArray()) }
            val knockCard = hand.opponentHand[0]
            ivo.move(hand, "SP$knockCard")
            awaitMain { state.phase == GameState.Phase.SHOW }
            assertEquals((hand.opponentHand + hand.upcard - knockCard).toSet(), state.hisPile!!.cards.toSet())

            // The app continues from its status line, the knocker too: the hand is scored and the next one dealt
            val button = hand.game.findViewById<Button>(com.syvavex.base.R.id.button)!!
            awaitMain { button.text.toString() == "Continue" }
            button.performClick()
            ivo.play(6, hand.tid)
            awaitMain { state.blackPlayerScores?.getScores()?.size == 1 }
            val points = state.blackPlayerScores!!.scoresSum + state.redPlayerScores!!.scoresSum
            assertTrue(points > 0)
            assertEquals(2, hand.game.findViewById<ListView>(R.id.list)!!.adapter.count)
            awaitMain { state.phase == GameState.Phase.PLAY && state.myPile!!.size() == 10 && state.myPile!!.cards.none { it.isUnknown } }
        }
    }

    @Test
    fun theAppKnocksWithTheMeldItChoosesAndTheHandIsScored() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            // This shuffle gives the app 2S2D3S3C3D4S4C5S6S6C and the upcard AD
            StandIns.game.random = Random(2345)
            val hand = deal(ivo, GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX; maxPoints = 500 })
            val (game, state) = hand.game to hand.game.state
            ivo.play(3, hand.tid)
            awaitMain { state.isMyTurn && state.getPile(GameState.PileType.CENTER_CARDS)!!.size() == 1 }
            state.takeCard()
            state.sendMoveToServer(hand.upcard, true, false)
            awaitMain { state.myPile!!.size() == 11 }

            // 6C is a knock card; the rest melds more than one way, and the second is chosen, as the board's dialog does
            val knockCard = Card.fromString("6C")
            assertTrue(state.checkMelds() && state.knockAvailable(knockCard))
            val rest = state.myPile!!.cards - knockCard
            val melds = Meld.findMeldsLimit(Hit.getAllHits(rest), state.scoreToKnock, Card.getCardsSum(rest))
            state.putCard()
            state.knock(knockCard, melds[1].index)
            assertEquals("1", ivo.gameData(5))
            awaitMain { state.phase == GameState.Phase.SHOW }
            assertEquals(melds[1].hits.map { it.cards.toSet() }, state.myMeld.hits.map { it.cards.toSet() })

            val button = game.findViewById<Button>(com.syvavex.base.R.id.button)!!
            awaitMain { button.text.toString() == "Continue" }
            button.performClick()
            ivo.play(6, hand.tid)
            awaitMain { state.blackPlayerScores?.getScores()?.size == 1 }
        }
    }
}
