package com.syvavex.ginrummy.game

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.lirina.ginrummy.R
import com.syvavex.base.BaseApplication
import com.syvavex.base.SoundEngine
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.chat.ChatActivity
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.domain.helpers.GotWinnerHelper
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.game.ClockView
import com.syvavex.base.game.model.BaseGameState
import com.syvavex.base.game.model.NotificationService
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.misc.DataProvider
import com.syvavex.ginrummy.Ginrummy
import com.syvavex.ginrummy.game.model.Card
import com.syvavex.ginrummy.game.model.GameState
import com.syvavex.ginrummy.game.model.Hit
import com.syvavex.ginrummy.game.model.Meld
import com.syvavex.ginrummy.mainhall.CreateTableActivity
import com.syvavex.ginrummy.model.GinrummyTableOptions
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Random
import javax.microedition.khronos.opengles.GL10
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain

/** Hands at a table of the app and another player, who speaks the protocol directly. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @After
    fun tearDown() {
        StandIns.resetApp()
        SettingPreferences.instance.selectsAllMelds = false
    }

    /** A play command of the other player: start, pass, resign, abort, continue. */
    private fun RoomClient.play(command: Int, tid: Int) = send(4) { writeByte(command); writeShort(pid); writeShort(tid) }

    private class Hand(val screen: ActivityController<GameActivity>, val tid: Int, val upcard: Card, val opponentHand: List<Card>, val trid: String) {
        val game: GameActivity get() = screen.get()

        /** The other player's moves go in the protocol's move encoding: each byte shifted by the game number's digits. */
        fun code(move: ByteArray, sign: Int) = ByteArray(move.size) { (move[it] + sign * trid[it % trid.length].code).toByte() }
    }

    /** The status line's button, once it offers this word, is pressed. */
    private fun GameActivity.press(word: String) {
        val button = findViewById<Button>(com.syvavex.base.R.id.button)!!
        awaitMain { button.text.toString() == word }
        button.performClick()
    }

    /** Yes in the dialog that asks. */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** The result dialog comes: the app won, or the other player (Ivo) did. */
    private fun GameActivity.awaitResult(won: Boolean) {
        val wonText = getString(com.syvavex.base.R.string.MB_WON)
        val title = if (won) getString(com.syvavex.base.R.string.you) + wonText + "!" else "Ivo" + wonText.lowercase()
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() } == title }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The data of the next game action of this kind the player is told of, from anyone or from the given player. */
    private fun RoomClient.gameData(action: Int, from: Int? = null) = await(7) {
        val pid = it.readShort().toInt()
        it.readShort()
        it.readShort().toInt() == action && (from == null || pid == from)
    }.data.run {
        repeat(3) { readShort() }
        String(readNBytes(readUnsignedByte()))
    }

    /** The next move the player is told of, decoded. */
    private fun RoomClient.nextMove(hand: Hand): String {
        val bytes = await(8).data.run { repeat(2) { readShort() }; readInt(); readNBytes(readUnsignedShort()) }
        return String(hand.code(bytes, -1), Charsets.ISO_8859_1)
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
        game.press("Start")
        opponent.play(1, tid)
        awaitMain { state.isGameInProgress && state.myPile!!.cards.none { it.isUnknown } && state.getPile(GameState.PileType.CENTER_CARDS)!!.size() == 1 }
        assertEquals(10, state.myPile!!.size())
        val trid = opponent.gameData(4)
        val opponentHand = Card.parseCards(opponent.await(29).data.run { readShort(); readShort(); readUTF() })
        return Hand(screen, tid, state.getPile(GameState.PileType.CENTER_CARDS)!!.cards[0], opponentHand, trid)
    }

    /** The board's GL surface, which Robolectric never makes, made and drawn by hand with a GL that draws nothing. */
    private class Surface(val board: GameBoard) {
        private val renderer = GameBoard::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(board) as GLSurfaceView.Renderer
        private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, _ ->
            if (method.returnType == Int::class.javaPrimitiveType) 0 else null
        } as GL10
        private var time = SystemClock.uptimeMillis()

        init {
            renderer.onSurfaceCreated(gl, null)
            renderer.onSurfaceChanged(gl, board.width, board.height)
        }

        fun layout(name: String) = GameBoard::class.java.getDeclaredField(name).apply { isAccessible = true }.get(board) as CardsLayout

        /** Frames are drawn while the main looper runs, so the board's animations end. */
        fun await(condition: () -> Boolean) = awaitMain { renderer.onDrawFrame(gl); condition() }

        private fun touch(action: Int, at: PointF) =
            board.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, at.x, board.height - at.y, 0))

        /** Once no card moves, a point of the card that the cards laid over it leave uncovered, in board coordinates (y up). */
        private fun point(card: Card, layout: String): PointF {
            await { !(renderer.javaClass.getDeclaredField("anyCardAnimating").apply { isAccessible = true }.get(renderer) as Boolean) }
            return layout(layout).find(card).position.boundingRect.run { PointF(left + 2, centerY()) }
        }

        /** A finger drags the card from its layout onto the middle of another, and lets go. */
        fun drag(card: Card, from: String, to: String) {
            val start = point(card, from)
            val end = layout(to).center
            time = SystemClock.uptimeMillis()
            touch(MotionEvent.ACTION_DOWN, start)
            for (step in 1..4) touch(MotionEvent.ACTION_MOVE, PointF(start.x + (end.x - start.x) * step / 4, start.y + (end.y - start.y) * step / 4))
            touch(MotionEvent.ACTION_UP, end)
        }

        /** A finger taps the card twice, the taps as far apart as a double tap's. */
        fun doubleTap(card: Card, layout: String) {
            val at = point(card, layout)
            repeat(2) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                time = SystemClock.uptimeMillis()
                touch(MotionEvent.ACTION_DOWN, at)
                touch(MotionEvent.ACTION_UP, at)
            }
        }
    }

    /** The shuffle of the seed is dealt, the dealer passes, and the app may take the upcard on its board. */
    private fun dealAndPass(ivo: RoomClient, seed: Long, points: Int): Pair<Hand, Surface> {
        StandIns.game.random = Random(seed)
        val hand = deal(ivo, GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX; maxPoints = points })
        val board = Surface(hand.game.findViewById(R.id.gameBoard)!!)
        ivo.play(3, hand.tid)
        board.await { hand.game.state.isMyTurn && hand.game.state.getPile(GameState.PileType.CENTER_CARDS)!!.size() == 1 }
        return hand to board
    }

    @Test
    fun aHandIsDealtAndPlayedUntilBothAbort() {
        // A board's surface may come before the board has a game state
        Surface(GameBoard(RuntimeEnvironment.getApplication(), null))
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            // This shuffle gives the app no meld with the upcard and its stock draw
            StandIns.game.random = Random(0)
            val hand = deal(ivo, GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX })
            val (game, tid, upcard) = Triple(hand.game, hand.tid, hand.upcard)
            val state = game.state
            val button = game.findViewById<Button>(com.syvavex.base.R.id.button)!!
            val board = Surface(game.findViewById(R.id.gameBoard)!!)

            // The dealer passes; the app drags the upcard to its hand and another card to the discard pile
            ivo.play(3, tid)
            awaitMain { state.isMyTurn && button.text.toString() == "Pass" }
            // The app's clock runs on its turn
            val clock = game.findViewById<ClockView>(com.syvavex.base.R.id.clock)!!
            val shown = texts(clock)
            awaitMain { texts(clock) != shown }
            // On the first turn the stock is closed, and the card just taken may not go straight back
            board.drag(Card(), "stockCards", "myCards")
            assertEquals(10, state.myPile!!.size())
            board.drag(upcard, "centerCards", "myCards")
            board.await { state.myPile!!.size() == 11 }
            board.drag(upcard, "myCards", "centerCards")
            assertEquals(11, state.myPile!!.size())
            val discard = state.myPile!!.cards.first { it != upcard }
            board.drag(discard, "myCards", "centerCards")
            assertEquals(10, state.myPile!!.size())
            assertEquals(listOf(discard), state.getPile(GameState.PileType.CENTER_CARDS)!!.cards)
            awaitMain { !state.isMyTurn }
            assertEquals(listOf("PC$upcard", "CN$upcard", "NC$discard"), List(3) { ivo.nextMove(hand) })

            // The dealer draws from the stock and throws the card it drew; the app draws from the stock too
            ivo.move(hand, "PS##")
            val drawn = ivo.nextMove(hand)
            ivo.move(hand, "SC" + drawn.substring(2))
            board.await { state.isMyTurn }
            board.drag(Card(), "stockCards", "myCards")
            board.await { state.myPile!!.size() == 11 && state.myPile!!.cards.none { it.isUnknown } }

            // A knock is refused while the deadwood is over the table's limit
            game.press("Knock")
            assertEquals("Knocking requres maximum 10 Points", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            assertTrue(!state.knockAvailable())

            // Away from the table while the game runs, a notification says so; back at it, it goes
            val app = shadowOf(RuntimeEnvironment.getApplication())
            hand.screen.pause()
            assertEquals(NotificationService::class.java.name, app.nextStartedService.component?.className)
            hand.screen.resume()
            assertEquals(NotificationService::class.java.name, app.nextStoppedService.component?.className)

            // Both ask to abort, the app from its menu: the game is called off
            ivo.play(5, tid)
            game.onMenuItemClick(GameActivity.MENU_ABORT)
            confirm()
            awaitMain { !state.isGameInProgress }

            // A drawn result, which names no winner, at this free table shows the draw
            GotWinnerHelper.instance.gotWin2(tid, DataProvider.WinAction.DRAW_OK.value.toByte(), ShortArray(0), 0)
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.startsWith(game.getString(com.syvavex.base.R.string.MB_DRAW)))
            ShadowAlertDialog.getLatestAlertDialog().dismiss()

            // Reconnecting from the menu drops the connection and logs in again
            val client = BaseApplication.instance.connectManager.tcpClient!!
            val socket = client.socket!!
            game.onMenuItemClick(GameActivity.MENU_RECONNECT)
            awaitMain { client.socket.let { it != null && it !== socket } && dataProvider.currentPlayer?.name == "Gus" }
        }
    }

    @Test
    fun aKnockIsShownLaidOffContinuedAndScoredThenTheNextHandIsDealt() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            // This shuffle gives the dealer 7C 7D 7H, and the app 7S
            StandIns.game.random = Random(10)
            val hand = deal(ivo, GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX; maxPoints = 500 })
            val state = hand.game.state
            val board = Surface(hand.game.findViewById(R.id.gameBoard)!!)

            // The dealer takes the upcard and knocks with the best meld, whatever its deadwood
            ivo.move(hand, "CS${hand.upcard}")
            ivo.send(16) { writeShort(ivo.pid); writeShort(hand.tid); writeShort(1); writeByte(2); write("-1".toByteArray()) }
            val knockCard = hand.opponentHand[0]
            ivo.move(hand, "SP$knockCard")
            awaitMain { state.phase == GameState.Phase.SHOW }
            assertEquals((hand.opponentHand + hand.upcard - knockCard).toSet(), state.hisPile!!.cards.toSet())

            // The app lays 7S off on the dealer's set by dragging it there
            val layOff = Card.fromString("7S")
            board.drag(layOff, "myCards", "hisCards")
            board.await { layOff in state.hisPile!!.cards && layOff !in state.myPile!!.cards }
            assertEquals("NS7S", generateSequence { ivo.nextMove(hand) }.first { it.endsWith("7S") })

            // The app continues from its status line, the knocker too: the hand is scored and the next one dealt
            hand.game.press("Continue")
            ivo.play(6, hand.tid)
            awaitMain { state.blackPlayerScores?.getScores()?.size == 1 }
            val points = state.blackPlayerScores!!.scoresSum + state.redPlayerScores!!.scoresSum
            assertTrue(points > 0)
            assertEquals(2, hand.game.findViewById<ListView>(R.id.list)!!.adapter.count)
            awaitMain { state.phase == GameState.Phase.PLAY && state.myPile!!.size() == 10 && state.myPile!!.cards.none { it.isUnknown } && state.getPile(GameState.PileType.CENTER_CARDS)!!.size() == 1 }

            // The dealer leaves the table during the next hand: the game is off, and the app has won it
            ivo.send(2) { writeShort(hand.tid); writeByte(SendMessageHelper.JoinMode.LEAVE.value) }
            awaitMain { !state.isGameInProgress }
            hand.game.awaitResult(won = true)
        }
    }

    @Test
    fun theAppKnocksWithTheMeldItChoosesAndTheHandIsScored() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            // This shuffle gives the app 2S 3S 4S 5S 6S 3C 3D 4C 6C AD and the upcard 2D
            val (hand, board) = dealAndPass(ivo, 2345, 500)
            val (game, state) = hand.game to hand.game.state
            board.drag(hand.upcard, "centerCards", "myCards")
            board.await { state.myPile!!.size() == 11 }

            // 6C is a knock card; the rest melds more than one way, and with every arrangement offered (a setting) the second is chosen in the board's dialog
            SettingPreferences.instance.selectsAllMelds = true
            val knockCard = Card.fromString("6C")
            game.press("Knock")
            assertTrue(state.knockAvailable(knockCard))
            val rest = state.myPile!!.cards - knockCard
            val melds = Meld.findMeldsLimit(Hit.getAllHits(rest), state.scoreToKnock, Card.getCardsSum(rest))
            board.drag(knockCard, "myCards", "stockCards")
            val dialog = game.findViewById<ViewGroup>(R.id.meldsChoosingDialog)!!
            board.await { dialog.visibility == View.VISIBLE }
            (dialog.getChildAt(1) as Button).performClick()
            (dialog.getChildAt(2) as Button).performClick()
            assertEquals(melds[1].index.toString(), ivo.gameData(5))
            awaitMain { state.phase == GameState.Phase.SHOW }
            assertEquals(melds[1].hits.map { it.cards.toSet() }, state.myMeld.hits.map { it.cards.toSet() })

            game.press("Continue")
            ivo.play(6, hand.tid)
            awaitMain { state.blackPlayerScores?.getScores()?.size == 1 }
        }
    }

    @Test
    fun theAppGoesGinAndWinsTheMatch() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            // This shuffle gives the app 2C 4C 5C 6C 7H 8H 9H TH KH KD and the upcard KS
            val (hand, board) = dealAndPass(ivo, 15213, 10)
            val (game, state) = hand.game to hand.game.state

            // A double tap takes the upcard; after Knock, 2C dropped on the stock knocks, and the rest is gin
            board.doubleTap(hand.upcard, "centerCards")
            board.await { state.myPile!!.size() == 11 }
            game.press("Knock")
            board.drag(Card.fromString("2C"), "myCards", "stockCards")
            ivo.gameData(5)
            board.await { state.phase == GameState.Phase.SHOW }
            assertTrue(state.myMeld.isGin(state.myPile!!.cards))

            // Both continue: gin scores past the table's 10 points, and the app is told it won
            game.press("Continue")
            ivo.play(6, hand.tid)
            game.awaitResult(won = true)

            // The win is shared through the apps that send text
            val result = ShadowAlertDialog.getLatestAlertDialog()
            val share = game.getString(com.syvavex.base.R.string.share_button_title)
            (-3..-1).map { result.getButton(it) }.first { it?.text == share }!!.performClick()
            awaitMain { shadowOf(game).peekNextStartedActivity() != null }
            val chooser = shadowOf(game).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)
            assertEquals(game.getString(com.syvavex.base.R.string.share_win_text, "Gus", game.getString(com.syvavex.base.R.string.app_name)), text)
        }
    }

    @Test
    fun theAppPassesThenResignsFromTheMenuAndTheOtherPlayerWins() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            val hand = deal(ivo, GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX })
            val game = hand.game

            // Both pass the upcard, the app from its status line: the dealer learns of it and must draw
            ivo.play(3, hand.tid)
            game.press("Pass")
            ivo.gameData(BaseGameState.Action.SKIP.value, dataProvider.currentPlayerPid)
            awaitMain { !game.state.isMyTurn }

            game.onMenuItemClick(GameActivity.MENU_RESIGN)
            confirm()
            awaitMain { !game.state.isGameInProgress }
            game.awaitResult(won = false)

            // The start is offered again, and a second match is dealt without leaving the table
            game.press("Start")
            ivo.play(1, hand.tid)
            awaitMain { game.state.isGameInProgress && game.state.myPile!!.size() == 10 && game.state.myPile!!.cards.none { it.isUnknown } }
        }
    }

    @Test
    fun aPlayerWhoseConnectionDropsMidHandComesBackToTheHandAndPlaysOn() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            val (hand, _) = dealAndPass(ivo, 0, 100)
            val cards = hand.game.state.myPile!!.cards.toList()
            StandIns.game.dropConnection("Gus")
            awaitMain { dataProvider.myTable?.let { it !== hand.game.state.table && it.gameState.isGameInProgress } == true }

            // The table's screen opens again on the hand as it was: the app's cards, the upcard, and its turn
            val screen = Robolectric.buildActivity(GameActivity::class.java, shadowOf(hand.game).nextStartedActivity).setup()
            val state = screen.get().state as GameState
            assertEquals(cards.sortedBy { it.hashCode() }, state.myPile!!.cards.sortedBy { it.hashCode() })
            assertEquals(listOf(hand.upcard), state.getPile(GameState.PileType.CENTER_CARDS)!!.cards)
            assertEquals(10, state.hisPile!!.size())
            assertTrue(state.isMyTurn)
            val board = Surface(screen.get().findViewById(R.id.gameBoard)!!)
            board.drag(hand.upcard, "centerCards", "myCards")
            board.await { state.myPile!!.size() == 11 }
            assertEquals("PC${hand.upcard}", ivo.nextMove(hand))
            assertEquals("CN${hand.upcard}", ivo.nextMove(hand))
        }
    }

    @Test
    fun aWatcherSeesTheRunningHandAndTakesAFreeSeatWithTheJoinButton() {
        StandIns.connectApp("Gus")
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup().get()
        RoomClient("Ivo").use { ivo ->
            RoomClient("Kai").use { kai ->
                ivo.send(3) { writeShort(-1); GinrummyTableOptions().writeToStream(this) }
                awaitMain { dataProvider.getTables().size == 1 }
                val tid = dataProvider.getTables().single().tid
                kai.send(2) { writeShort(tid); writeByte(SendMessageHelper.JoinMode.PLAY.value) }
                ivo.play(1, tid)
                kai.play(1, tid)
                kai.await(29)
                ivo.play(3, tid)
                kai.gameData(BaseGameState.Action.SKIP.value)

                // Both hands' counts, the upcard and whose turn it is: after the dealer's pass, the other's
                dataProvider.joinTable(hall, tid, SendMessageHelper.JoinMode.WATCH, false, null)
                awaitMain { dataProvider.myTable?.gameState?.isGameInProgress == true }
                val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
                val state = game.state
                awaitMain { state.getPile(GameState.PileType.CENTER_CARDS)!!.size() == 1 }
                assertEquals(listOf(10, 10), listOf(state.myPile!!.size(), state.hisPile!!.size()))
                assertEquals(game.getString(R.string.WAIT_WATCHER, "Kai"), game.findViewById<TextView>(com.syvavex.base.R.id.mainLine)!!.text.toString())
                assertEquals(View.GONE, game.findViewById<View>(R.id.joinButton)!!.visibility)

                // Kai leaves the table: the watcher takes the free seat
                kai.send(2) { writeShort(tid); writeByte(SendMessageHelper.JoinMode.LEAVE.value) }
                val join = game.findViewById<View>(R.id.joinButton)!!
                awaitMain { dataProvider.myTable!!.getPlayer(1) == null && join.visibility == View.VISIBLE }
                join.performClick()
            }
            awaitMain { dataProvider.myTable!!.getPlayer(1)?.name == "Gus" }
        }
    }

    @Test
    fun aSeatedPlayerWritesInTheTableChatAndAGuestsFifthGameEndsInTheSignUpNotice() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            val hand = deal(ivo, GinrummyTableOptions())
            hand.game.findViewById<View>(R.id.chatButton)!!.performClick()
            val chatIntent = shadowOf(hand.game).nextStartedActivity
            val chat = Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()
            chat.findViewById<EditText>(com.syvavex.base.R.id.messageText)!!.setText("well played")
            chat.findViewById<View>(com.syvavex.base.R.id.sendMessageButton)!!.performClick()
            ivo.await(6) { it.readByte().toInt() == -3 && it.readShort().toInt() == dataProvider.currentPlayerPid && it.readShort().toInt() == hand.tid && it.readUTF() == "well played" }

            HTTPClient.instance.isGuestPlayer = true
            UserPreference.instance.guestGameCount = 4
            try {
                ivo.play(4, hand.tid)
                awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == hand.game.getString(com.syvavex.base.R.string.guest_need_registration) }
                confirm()
                awaitMain { generateSequence { shadowOf(hand.game).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name } }
            } finally {
                HTTPClient.instance.isGuestPlayer = false
                UserPreference.instance.guestGameCount = 0
            }
        }
    }

    @Test
    fun aHandDrawnOutOfTheStockScoresNothingAndTheNextIsDealt() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            val hand = deal(ivo, GinrummyTableOptions().apply { gameType = Ginrummy.GameType.MAX; maxPoints = 500 })
            val (game, state) = hand.game to hand.game.state
            val board = Surface(game.findViewById(R.id.gameBoard)!!)
            val stock = { state.getPile(GameState.PileType.STOCK)!!.size() }
            ivo.play(3, hand.tid)
            game.press("Pass")

            // Both draw from the stock and throw a card until two are left: the dealer draws first and last
            while (true) {
                ivo.move(hand, "PS##")
                val drawn = generateSequence { ivo.nextMove(hand) }.first { it.startsWith("PS") && it != "PS##" }
                ivo.move(hand, "SC" + drawn.substring(2))
                if (stock() == 3) break
                board.await { state.isMyTurn && stock() % 2 == 0 }
                board.drag(Card(), "stockCards", "myCards")
                board.await { state.myPile!!.size() == 11 && state.myPile!!.cards.none { it.isUnknown } }
                board.drag(state.myPile!!.cards.first { it != state.lastOpenCard }, "myCards", "centerCards")
                board.await { !state.isMyTurn }
            }
            awaitMain { state.blackPlayerScores?.getScores()?.size == 1 }
            assertEquals(0, state.blackPlayerScores!!.scoresSum + state.redPlayerScores!!.scoresSum)
            awaitMain { state.myPile!!.size() == 10 && state.myPile!!.cards.none { it.isUnknown } && state.getPile(GameState.PileType.CENTER_CARDS)!!.size() == 1 }
        }
    }

    @Test
    fun theOwnersTableMenuChangesOptionsAndSoundInvitesBansAndClosesTheTable() {
        StandIns.connectApp("Gus")
        RoomClient("Ivo").use { ivo ->
            Robolectric.buildActivity(MainHallActivity::class.java).setup()
            SendMessageHelper.getInstance(BaseApplication.instance.connectManager.tcpClient!!).sendTable(-1, GinrummyTableOptions())
            awaitMain { dataProvider.myTable != null }
            val table = dataProvider.myTable!!
            val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()

            // Alone at the table: the status line invites a player through the table's chat
            game.press("Invite")
            assertEquals(ChatActivity::class.java.name, shadowOf(game).nextStartedActivity.component?.className)
            // ... and its buttons invite everyone in the room, or one from the list of players
            game.findViewById<View>(R.id.inviteEveryoneButton)!!.performClick()
            ivo.await(23)
            game.findViewById<View>(R.id.inviteButton)!!.performClick()
            assertEquals(ChatActivity::class.java.name, shadowOf(game).nextStartedActivity.component?.className)

            // The options open in the table editor, and what it gives back becomes the table's
            game.onMenuItemClick(GameActivity.MENU_OPTIONS)
            val request = shadowOf(game).nextStartedActivityForResult
            assertEquals(CreateTableActivity::class.java.name, request.intent.component?.className)
            val options = GinrummyTableOptions().apply { maxPoints = 200 }
            shadowOf(game).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().putExtra("TABLE_OPTIONS", options))
            awaitMain { table.opt.maxPoints == 200 }

            // The sound is switched off and on again
            val sound = SoundEngine.getInstance().isMusicOn
            game.onMenuItemClick(GameActivity.MENU_SOUND)
            assertEquals(!sound, SoundEngine.getInstance().isMusicOn)
            game.onMenuItemClick(GameActivity.MENU_SOUND)

            // Friends are invited through the apps that send text
            game.onMenuItemClick(GameActivity.MENU_INVITE_FRIENDS)
            val invite = shadowOf(game).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(game.getString(com.syvavex.base.R.string.share_invite_text, game.getString(com.syvavex.base.R.string.app_name)), invite.getStringExtra(Intent.EXTRA_TEXT))

            // Another player sits down; the owner may ban them between games, and they are sent away from the table
            ivo.send(2) { writeShort(table.tid); writeByte(SendMessageHelper.JoinMode.PLAY.value) }
            val ban = game.findViewById<View>(R.id.banButton)!!
            awaitMain { ban.visibility == View.VISIBLE }

            // What they say at the table shows over the board
            ivo.send(1) { writeShort(-3); writeShort(table.tid); writeUTF("good luck") }
            val miniChat = game.findViewById<TextView>(R.id.miniChatView)!!
            awaitMain { miniChat.text.lines().last().let { it.startsWith("Ivo: ") && it.endsWith("good luck") } }

            // Not while a game runs: both start it, and abort it
            game.press("Start")
            ivo.play(1, table.tid)
            awaitMain { game.state.isGameInProgress }
            assertEquals(View.GONE, ban.visibility)
            ivo.play(5, table.tid)
            game.onMenuItemClick(GameActivity.MENU_ABORT)
            confirm()
            awaitMain { ban.visibility == View.VISIBLE }
            ban.performClick()
            confirm()
            awaitMain { table.getPlayer(1) == null }

            // Closing the table from the menu leaves it for the main hall
            game.onMenuItemClick(GameActivity.MENU_CLOSE)
            confirm()
            awaitMain { dataProvider.myTable == null }
            assertEquals(MainHallActivity::class.java.name, shadowOf(game).nextStartedActivity.component?.className)
        }
    }
}
