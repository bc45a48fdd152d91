/*
 * Tracks one two-player gin rummy table on the client: four card piles keyed by PileType, which
 * seated player is black (the local one when seated) and which is red, the turn, the phase, knock
 * candidates, melds and scores. Server input comes in through loadGame (a colon-separated
 * snapshot), onMoveRecieved (four characters: source pile, target pile, two-character card),
 * onDealRecieved and onActionRecieved. Each of these updates piles and flags and notifies
 * listeners. Local moves from sendMoveToServer, attachCardToMeld and knock are sent first and then
 * applied at once, with no listener callbacks. The canDrag flags tell the UI which piles may be
 * dragged from, and refreshStatusMessage itself changes some of them.
 */
package com.syvavex.ginrummy.game.model

import android.os.Handler
import android.text.TextUtils
import com.syvavex.base.BaseApplication
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.network.PlayCommand
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.game.StatusLine
import com.syvavex.base.game.model.BaseGameState
import com.syvavex.base.game.model.BaseGameState.TableSide
import com.syvavex.base.game.model.Color
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.Player
import com.syvavex.ginrummy.Ginrummy
import com.syvavex.ginrummy.model.Table
import com.lirina.ginrummy.R
import com.sebbia.utils.Log
import java.util.Collections
import java.util.LinkedList
import java.util.StringTokenizer
import java.util.regex.Pattern

/**
 * Members used here but not declared, such as client, clock, listeners, me, mySide and myOp, come
 * from BaseGameState; getTable narrows the base table to Table.
 */
class GameState(table: BaseTable) : BaseGameState(table) {

    private val dataProvider: DataProvider = client.dataProvider
    private val sendMessageHelper: SendMessageHelper = SendMessageHelper.getInstance(client)

    /**
     * Both score holders stay null until TRNID, END, START_PRESSED or a scores string creates
     * them; getScore reads 0 while they are null.
     */
    var blackPlayerScores: Scores? = null
        private set
    var redPlayerScores: Scores? = null
        private set
    /**
     * When true, refreshStatusMessage shows score-confirmation texts, and onMoveRecieved stops
     * flipping the turn after a card goes to the stock or center.
     */
    var isWaitingForScore: Boolean = false
        private set

    /**
     * Kept only by a move from the center into my pile or by loadGame field 8; loadGame uses it to
     * re-send a draw from the stock after a reload.
     */
    var lastOpenCard: Card? = null
        private set
    /**
     * Consumed by refreshStatusMessage: the first time it shows the pass text it sets this to
     * false.
     */
    private var showPass: Boolean = true
    var isMoveMade: Boolean = false
        private set
    /**
     * These two flags gate UI drags. takeCard clears both, putCard sets both, and passClicked and
     * refreshStatusMessage set them case by case.
     */
    private var canDragFromCenterCards: Boolean = false
    private var canDragFromDiscard: Boolean = false
    private var canDropCardsToOpponentsHand: Boolean = false
    /**
     * Set once by confirmShow and read by continueCheck; START clears it again.
     */
    private var showConfirmed: Boolean = false
    var isMyKnock: Boolean = false
        private set
    /**
     * Marks a round that ended with two cards left in the stock. Set by loadGame or by an empty
     * open deal, it picks the drawn-hand text over the tie text.
     */
    private var cardTakenWhenTwoCardsLeft: Boolean = false

    /**
     * Runs 30 s after confirmShow unless our own CONTINUE action, a START or
     * removeReconnectionCallback cancels it. While showConfirmed holds, it asks the connection
     * module to reconnect and ignores any exception.
     */
    private val continueCheck = Runnable {
        if (showConfirmed)
            try {
                client.connectionModule.reconnect()
            } catch (e: Exception) {
            }
    }

    /**
     * init puts one Pile for every PileType and nothing removes them, so a lookup by a non-null
     * type always finds a pile; a null type from fromVal turns the ?. calls into no-ops.
     */
    private val piles = HashMap<PileType, Pile>()
    /**
     * Cards whose discard leaves my hand with a meld within scoreToKnock, as found by checkMelds;
     * a non-empty list means a knock is possible.
     */
    private val knockCards = LinkedList<Card>()
    /**
     * Limit passed to Meld.findMeldsLimit: 0 in GIN, 10 in MAX, a server value from loadGame, or
     * the upcard rank in OKL.
     */
    var scoreToKnock = 10
        private set
    /**
     * -1 means no chosen meld; otherwise it is an index into the findMeldsLimit result, set by a
     * MELD action or loadGame field 10. Every setter resets the other index, so at most one is
     * set.
     */
    private var myMeldIndex = -1
    private var hisMeldIndex = -1

    /**
     * Told about card moves, new rounds, deals, revealed stock cards and center discards.
     */
    private val positionListeners = LinkedList<OnPositionListener>()
    private val scoreListeners = LinkedList<OnScoreChangeListener>()
    private var blackPlayer: Player? = null
    private var redPlayer: Player? = null
    var isPassClicked = false
        private set

    var myMeld: Meld = Meld()
        private set
    var hisMeld: Meld = Meld()
        private set

    init {
        for (type in PileType.values())
            piles[type] = Pile()

        // Black is the seat that holds the current player; when neither seat matches, seat 0
        // becomes black.
        val currentPlayer = dataProvider.currentPlayer
        if (currentPlayer != null && table.getPlayer(0) != null && currentPlayer.pid == table.getPlayer(0).pid) {
            blackPlayer = table.getPlayer(0)
            redPlayer = table.getPlayer(1)
        } else if (currentPlayer != null && table.getPlayer(1) != null && currentPlayer.pid == table.getPlayer(1).pid) {
            blackPlayer = table.getPlayer(1)
            redPlayer = table.getPlayer(0)
        } else {
            blackPlayer = table.getPlayer(0)
            redPlayer = table.getPlayer(1)
        }

        // Other game types keep 10 until loadGame sets a value or, for OKL, the upcard does.
        when (getTable().gameType) {
            Ginrummy.GameType.GIN -> scoreToKnock = 0
            Ginrummy.GameType.MAX -> scoreToKnock = 10
            else -> {
            }
        }

        // A new state starts with all 52 cards unknown in the stock; END restores the same layout.
        val cards = ArrayList<Card>(52)
        for (i in 0 until 52)
            cards.add(Card())
        piles[PileType.STOCK]?.replaceAll(cards)
    }

    /**
     * Maps the red player's side to its pile, so red SOUTH gives SOUTH_CARDS. hisPileType always
     * yields the other pile, so the two never coincide.
     */
    val myPileType: PileType
        get() = if (redPlayerSide === TableSide.SOUTH) PileType.SOUTH_CARDS else PileType.NORTH_CARDS

    val hisPileType: PileType
        get() = if (redPlayerSide === TableSide.NORTH) PileType.SOUTH_CARDS else PileType.NORTH_CARDS

    /**
     * Black sits NORTH when black is the dealer (table seat 0) and SOUTH otherwise; redPlayerSide
     * is always the reverse.
     */
    private val blackPlayerSide: TableSide
        get() = if (blackPlayer == dealer) TableSide.NORTH else TableSide.SOUTH

    /**
     * A Handler built with no arguments posts to the Looper of the thread that constructed this
     * object, so continueCheck runs there.
     */
    private val handler = Handler()

    override fun getTable(): Table {
        return super.getTable() as Table
    }

    /**
     * Each of these resolves to the black or red field, depending on where red sits.
     */
    val northPlayer: Player?
        get() = if (redPlayerSide === TableSide.SOUTH) blackPlayer else redPlayer

    val southPlayer: Player?
        get() = if (redPlayerSide === TableSide.SOUTH) redPlayer else blackPlayer

    override fun isContinuePressed(): Boolean {
        return showConfirmed
    }

    private fun getString(id: Int): String {
        return BaseApplication.getInstance().getString(id)
    }

    override fun isMyTurn(): Boolean {
        //even if it's my turn and i'm in watch mode return false
        return if (!imPlaying()) {
            false
        } else phase === Phase.PLAY && getCurrentTurn() === this.blackPlayerSide
    }

    /**
     * During PLAY only the side to move may act; in SHOW a seated player may act whatever the
     * turn.
     */
    override fun canMove(): Boolean {
        return if (!imPlaying()) {
            false
        } else if (phase === Phase.PLAY) {
            getCurrentTurn() === this.blackPlayerSide
        } else {
            phase === Phase.SHOW
        }
    }

    override fun resetAbortFlagEveryRound(): Boolean {
        return false
    }

    override fun onTableOptionsChanged() {}

    fun isKnocking(): Boolean {
        return canMove() && knockCards.size > 0
    }

    /**
     * Dropping onto the center is allowed only while both drag-from flags are off, as they are
     * after takeCard.
     */
    fun canDragCardToCenter(card: Card?): Boolean {
        return if (card == null) false else !canDragFromCenterCards && !canDragFromDiscard
    }

    private val redPlayerSide: TableSide
        get() = blackPlayerSide.reverse()

    /**
     * Any side other than black's, including null, reports WHITE.
     */
    override fun colorForSide(side: TableSide): Color? {
        return if (side === blackPlayerSide) Color.BLACK else Color.WHITE
    }

    override fun getMyColor(): Color {
        return Color.BLACK
    }

    override fun getPlayer(color: Color): Player? {
        return if (color === Color.BLACK) blackPlayer else redPlayer
    }

    override fun getScore(color: Color): Int {
        val scores = if (color === Color.BLACK) blackPlayerScores else
               redPlayerScores
        return scores?.scoresSum ?: 0
    }

    /**
     * Dealer and pone come from fixed table seats 0 and 1, not from this round's play.
     */
    val dealer: Player?
        get() = getTable().getPlayer(0)

    val pone: Player?
        get() = getTable().getPlayer(1)

    /**
     * Builds the status line and also changes showPass, the drag flags and isMoveMade, so every
     * call can alter state. Watchers in SHOW, and any time no game is in progress, get an empty
     * message.
     */
    override fun refreshStatusMessage() {
        var message = ""
        var fontSize = StatusLine.DEFAULT_TEXT_SIZE

        if (isGameInProgress) {

            if (phase === Phase.SHOW) {
                // A seated player in SHOW sees the gin or attach text while
                // canDropCardsToOpponentsHand holds; once they have knocked or their meld was
                // restored, they see the continue text.
                if (!imWatching()) {
                    if (canDropCardsToOpponentsHand()) {
                        val meld = hisMeld
                        // The gin text is chosen when Meld.isGin accepts the opponent's meld for
                        // their whole hand.
                        if (meld.isGin(hisPile?.cards))
                            message = getString(R.string.GIN_HAND)
                        else
                            message = getString(R.string.ATTACH_CARDS)
                    } else {
                        message = getString(R.string.CONTINUE)
                    }
                }
            } else {


                if (phase === Phase.PLAY) {
                    if (imWatching()) {
                        // Watchers see whose turn it is by player name.
                        val pn = if (blackPlayerSide === currentTurn) blackPlayer?.name else redPlayer?.name

                        message = String.format(getString(R.string.WAIT_WATCHER), pn)
                    } else if (getCurrentTurn() === this.blackPlayerSide) {
                        if (isWaitingForScore) {
                            message = getString(R.string.CONF_SC_GAME)
                        } else {

                            val cardsInStock = getPile(PileType.STOCK)

                            // With two cards left in the stock and a 10-card hand, the text is
                            // drawn hand if cardTakenWhenTwoCardsLeft is set and tie otherwise. It
                            // returns before the drag flags below are touched.
                            if (cardsInStock != null && cardsInStock.size() == 2) {
                                val myCards = myPile
                                if (myCards == null || myCards.size() != 10) {
                                    //noop
                                } else {
                                    if (cardTakenWhenTwoCardsLeft) {
                                        message = getString(com.syvavex.base.R.string.DRAWN_HAND)
                                        fontSize = StatusLine.SMALL_TEXT_SIZE
                                    } else {
                                        message = getString(R.string.TIE_GAME)
                                    }

                                    setStatusMessage(message, fontSize)
                                    return
                                }
                            }

                            // The pass text appears once: the first refresh on my turn shows it,
                            // clears showPass and allows dragging from the center only.
                            if (showPass) {
                                message = getString(R.string.PASS)
                                showPass = false
                                canDragFromCenterCards = true
                                canDragFromDiscard = false

                            } else if ((myPile?.size() ?: 0) > 10) {
                                // More than 10 cards means one must go; the knock text appears
                                // instead of the discard text when checkMelds found knock
                                // candidates.
                                message = getString(if (knockCards.isEmpty()) R.string.DISCARD_CARD else R.string.KNOCK_CARD)

                            } else if (showPass) {
                                message = getString(R.string.TAKE_CARD)
                                canDragFromCenterCards = true
                                canDragFromDiscard = true
                            } else {
                                val pile = getPile(PileType.STOCK)
                                // A 31-card stock with no move made is 52 minus two 10-card hands
                                // and one center card. In that case only the discard flag is set;
                                // otherwise both flags are set.
                                if (pile != null && pile.size() == 31 && !isMoveMade) {
                                    message = getString(R.string.TAKE_CARD_FROM_CLOSED_STOCK) //from discard
                                    canDragFromCenterCards = false
                                    canDragFromDiscard = true
                                } else {
                                    message = getString(R.string.TAKE_CARD) //from center and from discard
                                    canDragFromCenterCards = true
                                    canDragFromDiscard = true
                                }
                            }
                        }
                    } else {
                        //waiting for opponent to do movie

                        val cardsInStock = getPile(PileType.STOCK)
                        // The same end-of-stock check for the waiting player, but only the
                        // drawn-hand case returns early; a tie falls through to the waiting texts.
                        if (cardsInStock != null && cardsInStock.size() == 2) {
                            val myCards = myPile
                            if (myCards == null || myCards.size() != 10) {
                                //noop
                            } else {

                                if (cardTakenWhenTwoCardsLeft) {
                                    message = getString(com.syvavex.base.R.string.DRAWN_HAND)
                                    setStatusMessage(message, fontSize)
                                    return
                                }
                            }
                        }

                        if (isWaitingForScore) {
                            message = getString(R.string.WCONF_SC)
                        } else {

                            message = getString(R.string.WAIT)

                            val hisCards = hisPile

                            // An opponent hand above 10 cards shows they have already drawn, so
                            // the pass offer is withdrawn and a move counts as made.
                            if ((hisCards?.size() ?: 0) > 10) {
                                showPass = false
                                isMoveMade = true
                            }
                        }

                    }
                }
            }
        }
        setStatusMessage(message, fontSize)
    }

    /**
     * The phase is derived, not stored: SHOW holds once both hands report an open card through
     * Pile.hasOpen; otherwise it is PLAY.
     */
    val phase: Phase
        get() {
            val northPile = getPile(PileType.NORTH_CARDS)
            if (northPile != null && northPile.hasOpen()) {
                val southPile = getPile(PileType.SOUTH_CARDS)
                if (southPile != null && southPile.hasOpen()) {
                    return Phase.SHOW
                }
            }

            return Phase.PLAY
        }

    /**
     * Rebuilds the table from a server snapshot. Players and piles are reset, fields are parsed by
     * position, the stock is topped up with unknown cards, a pending draw is re-sent, melds are
     * restored, the turn is set, and listeners hear onGameStarted and onTurnChanged. Any parse
     * error is rethrown as RuntimeException carrying the raw string.
     */
    override fun loadGame(status: Byte, turn: Byte, times: IntArray, moves: String) {
        Log.i("Load game: status: $status, turn: $turn, moves: $moves")

        mySide = null
        myOp = null

        //reset players
        blackPlayer = null
        redPlayer = null

        for (pile in piles.values)
            pile.clear()

        // Positions count only non-empty tokens, because StringTokenizer skips adjacent colons.
        // Fields: 0 side, 1 state, 3 south cards, 5 north cards, 6 center cards, 7 knock limit, 8
        // last open card, 10 meld index, 11 upcard. Fields 2, 4 and 9 are skipped, and position 12
        // or beyond ends the loop.
        val tokenizer = StringTokenizer(moves, ":")
        var index = 0
        canDropCardsToOpponentsHand = true
        var isOpTake = false
        var isMyDropped = false
        // The last state seen; after the loop it decides whether a draw from the stock must be
        // re-sent.
        var last: GinState? = null

        try {
            loop@ while (tokenizer.hasMoreTokens()) {
                when (index) {
                    0 -> {
                        val sideNumber = tokenizer.nextToken().toInt()
                        // 0 puts me SOUTH and 1 puts me NORTH; any other value leaves mySide null.
                        // Black is then the seat of my side (SOUTH is seat 0), or seat 1 when
                        // mySide is null.
                        mySide = when (sideNumber) {
                            0 -> TableSide.SOUTH
                            1 -> TableSide.NORTH
                            else -> null
                        }

                        if (mySide != null) {
                            myOp = mySide!!.reverse()
                            blackPlayer = table.getPlayer(if (mySide === TableSide.SOUTH) 0 else 1)
                            redPlayer = table.getPlayer(if (myOp === TableSide.SOUTH) 0 else 1)
                        } else {
                            blackPlayer = table.getPlayer(1)
                            redPlayer = table.getPlayer(0)
                        }

                    }
                    1 -> {
                        val state = tokenizer.nextToken().toInt()
                        // Each listed state sets the drag flags through putCard or takeCard, or
                        // directly, plus showPass, isMoveMade and isMyKnock. An unknown number
                        // gives null and, like STATE_WATCH, leaves them untouched.
                        val ginState = GinState.fromVal(state)
                        last = ginState

                        when (ginState) {
                            GinState.STATE_MOVE_TAKE -> {
                                putCard()
                                showPass = false
                                isMoveMade = true
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_MOVE_TAKE_2 -> {
                                putCard()
                                showPass = false
                                isMoveMade = true
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            // Unlike the other take states, this one and STATE_STOP leave
                            // isMoveMade false.
                            GinState.STATE_MOVE_TAKE_CL -> {
                                putCard()
                                showPass = false
                                isMoveMade = false
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_MOVE_TAKE_OP -> {
                                putCard()
                                showPass = false
                                isMoveMade = true
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                                // Suppresses cardTakenWhenTwoCardsLeft below even when exactly two
                                // unknown cards remain.
                                isOpTake = true
                            }

                            GinState.STATE_MOVE_DROP -> {
                                takeCard()
                                showPass = false
                                isMoveMade = true
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_MOVE_DROP_OP -> {
                                takeCard()
                                showPass = false
                                isMoveMade = true
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_STOP -> {
                                putCard()
                                showPass = false
                                isMoveMade = false
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_INIT -> {
                                canDragFromCenterCards = true
                                canDragFromDiscard = false
                                showPass = true
                                isMoveMade = false
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_INIT_0 -> {
                                canDragFromCenterCards = false
                                canDragFromDiscard = true
                                showPass = false
                                isMoveMade = false
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_INIT_1 -> {
                                putCard()
                                showPass = true
                                isMoveMade = false
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_KNOCK -> {
                                takeCard()
                                showPass = false
                                isMoveMade = true
                                isMyKnock = true
                                cardTakenWhenTwoCardsLeft = false
                            }

                            GinState.STATE_DROP -> {
                                putCard()
                                showPass = false
                                isMoveMade = true
                                isMyKnock = false
                                cardTakenWhenTwoCardsLeft = false
                                // Tells field 10 that the meld index belongs to the opponent
                                // rather than to me.
                                isMyDropped = true
                            }

                            else -> {
                            }
                        }
                    }

                    8 -> {
                        // Blank values are allowed here and in fields 7, 10 and 11. Trimming drops
                        // spaces and control characters before the emptiness check.
                        val cardString = tokenizer.nextToken().trim { it <= ' ' }
                        if (!TextUtils.isEmpty(cardString)) {
                            lastOpenCard = Card.fromString(cardString)
                        }
                    }
                    10 -> {
                        val meldIndex = tokenizer.nextToken().trim { it <= ' ' }
                        if (!TextUtils.isEmpty(meldIndex)) {
                            // Field 1 is parsed before field 10, so isMyDropped is already known
                            // here.
                            if (isMyDropped) {
                                myMeldIndex = -1
                                hisMeldIndex = meldIndex.toInt()
                            } else {
                                hisMeldIndex = -1
                                myMeldIndex = meldIndex.toInt()
                            }
                        }
                    }
                    11 -> {
                        val firstCardString = tokenizer.nextToken().trim { it <= ' ' }
                        if (!TextUtils.isEmpty(firstCardString)) {
                            val card = Card.fromString(firstCardString)
                            // Only posts the upcard chat message; no pile changes.
                            showFirstCardInfo(card)
                        }
                    }
                    2 -> {
                        tokenizer.nextToken()
                    }

                    3 -> {
                        val sCards = Card.parseCards(tokenizer.nextToken())
                        if (imWatching()) {
                            piles[PileType.SOUTH_CARDS]?.replaceAll(sCards)
                        } else if (mySide === TableSide.SOUTH && !sCards.contains(Card()) || mySide === TableSide.NORTH)
                            piles[PileType.SOUTH_CARDS]?.replaceAll(sCards)
                        else
                            piles[PileType.NORTH_CARDS]?.replaceAll(sCards)
                    }

                    4 -> {
                        tokenizer.nextToken()
                    }

                    5 -> {
                        // Mirror of field 3 with the sides swapped.
                        val nCards = Card.parseCards(tokenizer.nextToken())
                        if (imWatching()) {
                            piles[PileType.NORTH_CARDS]?.replaceAll(nCards)
                        } else if (mySide === TableSide.NORTH && !nCards.contains(Card()) || mySide === TableSide.SOUTH)
                            piles[PileType.NORTH_CARDS]?.replaceAll(nCards)
                        else
                            piles[PileType.SOUTH_CARDS]?.replaceAll(nCards)
                    }

                    6 -> {
                        piles[PileType.CENTER_CARDS]?.replaceAll(Card.parseCards(tokenizer.nextToken()))
                    }

                    7 -> {
                        // Overrides the game-type default chosen in init.
                        val scoreToKnockStr = tokenizer.nextToken().trim { it <= ' ' }
                        if (!TextUtils.isEmpty(scoreToKnockStr)) {
                            this.scoreToKnock = scoreToKnockStr.toInt()
                        }
                    }


                    9 -> {
                        tokenizer.nextToken()
                    }

                    else -> break@loop
                }
                index++
            }
        } catch (t: Exception) {
            throw RuntimeException("Cannot parse$moves", t)
        }


        //now fill stock pile with unknown cards to match open deck
        val unknownCardCnt = (52 - (piles[PileType.CENTER_CARDS]?.size() ?: 0)
                - (this.hisPile?.size() ?: 0)
                - (this.myPile?.size() ?: 0))
        // Every card not in the center or a hand is in the stock. Example: center 1 and hands of
        // 10 and 10 give 52 - 1 - 10 - 10 = 31 unknown cards. Exactly 2 left sets
        // cardTakenWhenTwoCardsLeft, unless the state was STATE_MOVE_TAKE_OP.
        if (unknownCardCnt == 2 && !isOpTake)
            cardTakenWhenTwoCardsLeft = true

        // The stock was cleared at the start, so it ends with exactly this many cards; a negative
        // count adds nothing.
        for (i in 0 until unknownCardCnt)
            piles[PileType.STOCK]?.add(Card())

        // After a reload in STATE_MOVE_TAKE_2 on my turn, the card already revealed is moved into
        // my hand here, replacing one unknown stock card. The stock-to-my-pile move is then sent
        // again, for example 'P' + 'S' + card when red sits SOUTH.
        if (phase === Phase.PLAY && last === GinState.STATE_MOVE_TAKE_2 && this.isMyTurn() && lastOpenCard != null) {
            //after game load - if card should be taken from deck, 1st check is received open card
            takeCard()
            getPile(PileType.STOCK)?.remove(Card())
            myPile?.add(lastOpenCard!!)
            val move = "P" + (if (redPlayerSide === TableSide.SOUTH) 'S' else 'N') + lastOpenCard!!.toString()
            sendMessageHelper.sendMove(move, table.tid, clock.getElapsedTime(colorForSide(blackPlayerSide)))

        }

        //fill melds
        if (hisPile != null && !hisPile!!.containsCard(Card()) && myPile != null && !myPile!!.containsCard(Card())) {
            //restore melds
            if (myMeldIndex != -1) {
                // Melds are rebuilt only when both hands are fully known. A stored index selects
                // from the limited meld list, with selectBestMeld as the fallback when it is out
                // of range. An index for me also ends the attaching stage.
                val myMelds = Meld.findMeldsLimit(Hit.getAllHits(myPile?.cards), scoreToKnock, Card.getCardsSum(myPile?.cards))

                myMeld = if (myMeldIndex < myMelds.size)
                    myMelds[myMeldIndex]
                else
                    Meld.selectBestMeld(myMelds)
                canDropCardsToOpponentsHand = false
            } else
                myMeld = Meld.findBestMeld(Hit.getAllHits(myPile?.cards))
            if (hisMeldIndex != -1) {
                val hisMelds = Meld.findMeldsLimit(Hit.getAllHits(hisPile?.cards), scoreToKnock, Card.getCardsSum(hisPile?.cards))
                hisMeld = if (hisMeldIndex < hisMelds.size)
                    hisMelds[hisMeldIndex]
                else
                    Meld.selectBestMeld(hisMelds)
            } else
                hisMeld = Meld.findBestMeld(Hit.getAllHits(hisPile?.cards))

        }


        // In SHOW the turn goes to black using the two-argument setter. Otherwise turn byte 0
        // means NORTH and any other value SOUTH, still subject to the empty-hand rule in
        // setCurrentTurn.
        if (phase === Phase.SHOW) {
            setCurrentTurn(blackPlayerSide, true)
        } else
            setCurrentTurn(if (turn == 0.toByte()) TableSide.NORTH else TableSide.SOUTH)

        isGameInProgress = true
        isRoundInProgress = true

        for (ll in listeners) {
            ll.onGameStarted()
            ll.onTurnChanged(colorForSide(getCurrentTurn()))
        }
        refreshStatusMessage()
        Log.v(toString())

    }

    /**
     * Moves a card from my pile to the opponent's, or back again with undoMove. Example with red
     * SOUTH: 'S' + 'N' + card, and the undo is 'N' + 'S' + card. The move is sent with black's
     * elapsed clock, then applied locally with no listeners and without closing the card.
     */
    fun attachCardToMeld(card: Card, undoMove: Boolean) {
        val sb = StringBuilder()
        if (undoMove) {
            sb.append(if (redPlayerSide === TableSide.SOUTH) 'N' else 'S').append(if (redPlayerSide === TableSide.SOUTH) 'S' else 'N').append(card.toString())
        } else {
            sb.append(if (redPlayerSide === TableSide.SOUTH) 'S' else 'N').append(if (redPlayerSide === TableSide.SOUTH) 'N' else 'S').append(card.toString())
        }

        val move = sb.toString()
        sendMessageHelper.sendMove(move, table.tid, clock.getElapsedTime(colorForSide(blackPlayerSide)))

        onMoveRecieved(me, move, false, false)

    }

    /**
     * Sends a card from my pile to the center ('C') or the stock ('P'), or with undoMove from that
     * pile back to my pile. With red SOUTH a discard is 'S' + 'C' + card and its undo is 'C' + 'S'
     * + card. It is applied locally afterwards, as in attachCardToMeld.
     */
    fun sendMoveToServer(card: Card, undoMove: Boolean, isPile: Boolean) {
        val sb = StringBuilder()
        if (undoMove) {
            sb.append(if (!isPile) 'C' else 'P').append(if (redPlayerSide === TableSide.SOUTH) 'S' else 'N').append(card.toString())
        } else {
            sb.append(if (redPlayerSide === TableSide.SOUTH) 'S' else 'N').append(if (!isPile) 'C' else 'P').append(card.toString())
        }

        val move = sb.toString()
        sendMessageHelper.sendMove(move, table.tid, clock.getElapsedTime(colorForSide(blackPlayerSide)))

        onMoveRecieved(me, move, false, false)

    }

    /**
     * Takes one card at a time off the front of my pile, asks findMeldsLimit whether the remaining
     * cards still form a meld within scoreToKnock, and puts the card back. Cards that pass replace
     * knockCards. The status is refreshed only when something was found, and an empty pile yields
     * false.
     */
    fun checkMelds(): Boolean {
        val canKnock = LinkedList<Card>()
        val size = myPile?.cards?.size ?: 0

        for (i in 0 until size) {
            val card = myPile?.popFirst()

            myPile?.remove(card)

            if (Meld.findMeldsLimit(Hit.getAllHits(myPile?.cards), scoreToKnock, Card.getCardsSum(myPile?.cards)).isNotEmpty() && card != null)
                canKnock.add(card)

            myPile?.add(card)
        }

        knockCards.clear()
        knockCards.addAll(canKnock)
        Log.v(String.format("Possible knock cards: %s", Card.toString(canKnock)))
        if (canKnock.isNotEmpty())
            refreshStatusMessage()
        return canKnock.isNotEmpty()
    }

    fun undoKnock() {
        knockCards.clear()
        refreshStatusMessage()
    }

    fun knockAvailable(): Boolean {
        return knockCards.isNotEmpty()
    }

    fun knockAvailable(card: Card?): Boolean {
        return knockCards.contains(card)
    }

    /**
     * Sends the chosen meld index (BEST_MELD, -1, by default) as a MELD command before the move
     * that puts the card on the stock. It then marks my knock and closes attaching before applying
     * the move locally.
     */
    @JvmOverloads
    fun knock(card: Card, meldSelected: Int = BEST_MELD) {
        val sb = StringBuilder()
        sb.append(if (redPlayerSide === TableSide.SOUTH) 'S' else 'N').append('P').append(card.toString())
        sendMessageHelper.sendCommand(me!!.pid, table.tid, BaseGameState.Command.MELD.value, meldSelected.toString())

        val move = sb.toString()
        sendMessageHelper.sendMove(move, table.tid, clock.getElapsedTime(colorForSide(blackPlayerSide)))

        isMyKnock = true
        canDropCardsToOpponentsHand = false
        onMoveRecieved(me, move, false, false)
    }

    /**
     * Acts once per round: passes the turn to red if black holds it, sends CONTINUE, refreshes the
     * status and arms continueCheck for 30000 ms. onMyTimeExpired calls it automatically in SHOW.
     */
    fun confirmShow() {
        if (!showConfirmed) {
            showConfirmed = true

            if (this.currentTurn === this.blackPlayerSide)
                setCurrentTurn(this.redPlayerSide, true)

            sendMessageHelper.sendPlay(PlayCommand.CONTINUE, me!!.pid, table.tid)

            refreshStatusMessage()

            handler.postDelayed(continueCheck, 30000)
        }
    }

    /**
     * Entry point for server moves. A move starting with "PC" is the upcard going from stock to
     * center. Our own moves were applied when sent, so they are skipped, except those starting
     * with 'P': a card taken from the stock arrives here with its real value.
     */
    override fun onMoveRecieved(byPlayer: Player?, rawMove: String) {
        super.onMoveRecieved(byPlayer, rawMove)

        if (rawMove.startsWith("PC")) {
            onFirstCardRecieved(rawMove, true)
            return
        }

        Log.i("Move recieved: " + byPlayer?.name + " rawMove: " + rawMove)

        if (byPlayer == null || byPlayer.pid != me!!.pid || rawMove.startsWith("P"))
            onMoveRecieved(byPlayer, rawMove, true)
    }

    private fun showFirstCardInfo(card: Card) {
        Log.v("Upcard: " + card)
        val message = String.format(getString(R.string.CHAT_UPCARD), card.fullName)
        dataProvider.showMessage(message, table.tid, 0)
    }

    /**
     * Moves the upcard like a normal move, but with no sound, tag or turn change. In OKL it also
     * sets scoreToKnock from the card's rank, with 0 for an ace.
     */
    fun onFirstCardRecieved(rawMove: String, reportToListeners: Boolean) {

        val from = PileType.fromVal(rawMove[0])
        val to = PileType.fromVal(rawMove[1])
        val cardString = rawMove.substring(2, 4)
        val card = Card.fromString(cardString)
        showFirstCardInfo(card)
        if (getTable().gameType === Ginrummy.GameType.OKL) {
            scoreToKnock = if (card.rank === Card.Rank.ACE) 0 else card.rank.value
        }

        // If the exact card is not in the source pile, an unknown Card() is removed instead, and
        // check fails when neither was present.
        if (piles[from]?.remove(card) == false) {
            val removed = piles[from]?.remove(Card())
            Log.d(piles[from]?.size().toString())
            check(removed!!) { "Card $rawMove not found in pile ${piles[from]}" }
        }

        piles[to]?.add(card)

        if (reportToListeners) {
            for (l in positionListeners) {
                l.onCardMoved(from, to, card, card)
            }
        }
    }

    /**
     * Applies one move: rawMove[0] and rawMove[1] are PileType codes, and characters 2 and 3 are
     * the card. It always sets isMoveMade. reportToListeners false skips the listeners, and
     * closeCard false keeps a card taken from the center open.
     */
    fun onMoveRecieved(byPlayer: Player?, rawMove: String, reportToListeners: Boolean, closeCard: Boolean = true) {
        isMoveMade = true

        val from = PileType.fromVal(rawMove[0])
        val to = PileType.fromVal(rawMove[1])
        val cardString = rawMove.substring(2, 4)
        val card = Card.fromString(cardString)
        // Only a move from the center into my pile keeps lastOpenCard; every other move clears it.
        lastOpenCard = if (from === PileType.CENTER_CARDS && to === myPileType) card else null

        val fromStr = rawMove.substring(2, 4)
        val fromCard = Card.fromString(fromStr)

        // An unknown card drawn from the stock into my pile is ignored when my pile already holds
        // more than 10 cards or it is not my turn.
        if (imPlaying() && isMyPile(to) && from === PileType.STOCK && card.isUnknown) {
            if ((piles[to]?.size() ?: 0) > 10 || !this.isMyTurn())
                return
        }

        if (byPlayer == blackPlayer)
            card.setTag(Side.BLACK)
        else
            card.setTag(Side.RED)

        // A known stock card arriving while my pile holds more than 10 cards replaces one unknown
        // card there. The code then calls onPileCardRecieved, echoes the move to the server and
        // returns before any sound or turn change.
        if (imPlaying() && isMyPile(to) && from === PileType.STOCK && (piles[to]?.size() ?: 0) > 10) {
            piles[to]?.remove(Card())
            piles[to]?.add(card)
            Log.v("Open card from pile received")
            for (l in positionListeners) {
                l.onPileCardRecieved(card)
            }

            sendMessageHelper.sendMove(rawMove, table.tid, clock.getElapsedTime(colorForSide(blackPlayerSide)))

            Log.v(toString())
            refreshStatusMessage()
            return
        }

        SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE, if (byPlayer != null && byPlayer.pid == me!!.pid)
            SoundEngine.Category.YOUR_MOVE
        else
            SoundEngine.Category.OPP_MOVE)

        // Same unknown-card fallback as in onFirstCardRecieved.
        if (piles[from]?.remove(card) == false) {
            val removed = piles[from]?.remove(Card())
            Log.d(piles[from]?.size().toString())
            check(removed!!) { "Card $rawMove not found in pile ${piles[from]}" }
        }

        if ((to === PileType.SOUTH_CARDS || to === PileType.NORTH_CARDS) && from === PileType.CENTER_CARDS && closeCard) {
            card.setClose()
        }

        piles[to]?.add(card)

        if (reportToListeners) {
            for (l in positionListeners) {
                l.onCardMoved(from, to, fromCard, card)
            }
        } else {
            // Local moves made in SHOW while it is not my turn recompute my best meld.
            if (phase === Phase.SHOW && !this.isMyTurn()) {
                myMeld = Meld.findBestMeld(Hit.getAllHits(myPile?.cards))
            }
        }

        // Putting a card on the stock or center ends the turn; moving a card into a hand does not.
        if (!isWaitingForScore && (to === PileType.STOCK || to === PileType.CENTER_CARDS)) {
            setCurrentTurn(currentTurn!!.reverse())
        }

        refreshStatusMessage()
        Log.v(toString())
    }

    override fun onActionRecieved(player: Player, action: BaseGameState.Action, data: ByteArray) {
        super.onActionRecieved(player, action, data)
        Log.d("Action recieved: $action")
        Log.d("Data: " + String(data))

        when (action) {
            // TRNID, END and START_PRESSED all reset both score holders to empty.
            BaseGameState.Action.TRNID -> {
                redPlayerScores = Scores(redPlayer)
                blackPlayerScores = Scores(blackPlayer)
                dataProvider.showMessage(getTable().matchStringLong, DataProvider.IN_TBL, 0)
            }

            // The index belongs to whoever sent the action, and the other index is reset, so only
            // one is set at a time.
            BaseGameState.Action.MELD -> if (player.pid == me!!.pid) {
                myMeldIndex = String(data).toInt()
                hisMeldIndex = -1
                Log.v("Received meld for player: " + myMeldIndex)
            } else {
                hisMeldIndex = String(data).toInt()
                myMeldIndex = -1
                Log.v("Received meld for opponent: " + hisMeldIndex)
            }

            BaseGameState.Action.CONTINUE -> {
                if (player.pid == me!!.pid) {
                    handler.removeCallbacks(continueCheck)
                }
            }
            // Starts a new round. It clears the wait and confirm flags, cancels continueCheck,
            // refills hands and stock from fixed parse strings and gives the turn to the dealer's
            // side. It then resets pass, knock, melds, knock candidates and attaching.
            BaseGameState.Action.START -> {
                waitingForOpponentToStart = false
                isWaitingForScore = false
                showConfirmed = false

                handler.removeCallbacks(continueCheck)

                for (pile in piles.values)
                    pile.clear()

                piles[PileType.SOUTH_CARDS]?.replaceAll(Card.parseCards("####################"))
                piles[PileType.NORTH_CARDS]?.replaceAll(Card.parseCards("####################"))
                piles[PileType.STOCK]?.replaceAll(Card.parseCards("################################################################"))

                if (blackPlayer == dealer) {
                    setCurrentTurn(this.blackPlayerSide, true)
                } else
                    setCurrentTurn(this.redPlayerSide, true)

                for (l in positionListeners)
                    l.onNewRound()
                showPass = true
                isMoveMade = false
                isMyKnock = false
                isPassClicked = false
                cardTakenWhenTwoCardsLeft = false
                myMeld = Meld()
                hisMeld = Meld()
                myMeldIndex = -1
                hisMeldIndex = -1
                knockCards.clear()
                canDropCardsToOpponentsHand = true
            }

            // Returns the piles to the initial layout of 52 unknown cards in the stock.
            BaseGameState.Action.END -> {
                redPlayerScores = Scores(redPlayer)
                blackPlayerScores = Scores(blackPlayer)

                val cards = ArrayList<Card>(52)
                for (i in 0..51)
                    cards.add(Card())
                piles[PileType.STOCK]?.replaceAll(cards)
                piles[PileType.NORTH_CARDS]?.clear()
                piles[PileType.SOUTH_CARDS]?.clear()
                piles[PileType.CENTER_CARDS]?.clear()

            }

            // Passes the turn, refreshes the status and tells listeners to clear the center cards.
            BaseGameState.Action.NEXT -> {
                setCurrentTurn(currentTurn!!.reverse())
                refreshStatusMessage()
                for (l in positionListeners)
                    l.onCenterCardsDiscard()
            }

            BaseGameState.Action.SKIP -> {
                SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE, if (player.pid == me!!.pid)
                    SoundEngine.Category.YOUR_MOVE
                else
                    SoundEngine.Category.OPP_MOVE)
                Log.v("Skip receive")
                isPassClicked = false
                setCurrentTurn(currentTurn!!.reverse())
                refreshStatusMessage()
            }

            BaseGameState.Action.START_PRESSED -> {
                redPlayerScores = Scores(redPlayer)
                blackPlayerScores = Scores(blackPlayer)
                for (ll in listeners) {
                    ll.onScoreChanged()
                }

                // If the opponent pressed start while we were still waiting, START is sent again
                // once and the wait flag is cleared.
                if (player.pid != me!!.pid && waitingForOpponentToStart) {
                    Log.e("RESENDING THE START!")
                    waitingForOpponentToStart = false
                    sendMessageHelper.sendPlay(PlayCommand.START, me!!.pid, table.tid)
                }
            }

            else -> {
            }
        }
        Log.v(toString())
    }

    override fun onRestartAccepted() {
        setStatusMessage(BaseApplication.getInstance().getString(R.string.PLAY_NO_START))
    }

    override fun onCommandRecieved(cmd: BaseGameState.Command, sender: TableSide, obj: Any): Boolean {
        Log.d("Command recieve " + cmd + " from " + sender)
        return false
    }

    override fun onScoresRecieved(type: Int, score: IntArray) {
    }

    override fun onDealRecieved(type: Int, deal: String) {
        Log.d("Deal recieved: " + deal + " deal type: " + type)
        when (type) {
            MOVE_DEAL -> {
                if (imPlaying()) {
                    val myPile = getPile(myPileType)
                    myPile?.clear()
                    getPile(myPileType)?.addAll(Card.parseCards(deal))
                    for (l in positionListeners) {
                        l.onMyCardsRecieved()
                    }
                }
            }

            MOVE_OPEN -> {
                //received knocking
                if (TextUtils.isEmpty(deal)) {
                    cardTakenWhenTwoCardsLeft = true
                    return
                } else {
                    val cards = Card.parseCards(deal)

                    // The first card is the knock card. It is tagged with the larger hand (SOUTH
                    // on a tie) and put on the stock after the hands are replaced. The rest split
                    // into halves: with 21 cards, indices 1 to 10 go SOUTH and 11 to 20 go NORTH.
                    val firstCard = cards[0]
                    val message = String.format(getString(R.string.CHAT_KNOCK_CARD), firstCard.fullName)
                    dataProvider.showMessage(message, table.tid, 0)

                    if ((getPile(PileType.NORTH_CARDS)?.size() ?: 0) > (getPile(PileType.SOUTH_CARDS)?.size() ?: 0))
                        firstCard.setTag(PileType.NORTH_CARDS)
                    else
                        firstCard.setTag(PileType.SOUTH_CARDS)

                    piles[PileType.SOUTH_CARDS]?.replaceAll(cards.subList(1, cards.size / 2 + 1))
                    piles[PileType.NORTH_CARDS]?.replaceAll(cards.subList(cards.size / 2 + 1, cards.size))

                    // Melds are chosen as in loadGame: a stored index if in range, else
                    // selectBestMeld, and findBestMeld when no index is stored.
                    myMeld = if (myMeldIndex != -1) {
                        val myMelds = Meld.findMeldsLimit(Hit.getAllHits(myPile?.cards), scoreToKnock, Card.getCardsSum(myPile?.cards))
                        if (myMeldIndex < myMelds.size) myMelds[myMeldIndex] else Meld.selectBestMeld(myMelds)
                    } else
                        Meld.findBestMeld(Hit.getAllHits(myPile?.cards))
                    hisMeld = if (hisMeldIndex != -1) {
                        val hisMelds = Meld.findMeldsLimit(Hit.getAllHits(hisPile?.cards), scoreToKnock, Card.getCardsSum(hisPile?.cards))
                        if (hisMeldIndex < hisMelds.size) hisMelds[hisMeldIndex] else Meld.selectBestMeld(hisMelds)
                    } else
                        Meld.findBestMeld(Hit.getAllHits(hisPile?.cards))

                    piles[PileType.STOCK]?.add(firstCard)

                    // Watchers keep the current turn after a reveal.
                    if (imPlaying())
                        setCurrentTurn(currentTurn!!.reverse())

                    for (l in positionListeners) {
                        l.onDealRecieved()
                    }
                }
            }
        }

        refreshStatusMessage()
        Log.v(toString())
    }

    /**
     * Parses 'name,score,...|name,score,...'. Example 'A,5,-1|B,0,12': group 3 is ',5,-1', which
     * minus its first comma gives ['5','-1'], and the other side gives ['0','12']; the counts must
     * match. Scores drops negative entries, so A sums to 5 and B to 12. If neither name matches
     * black, require throws.
     */
    override fun onScoresRecieved(scores: String) {
        Log.d("Scores recieved " + scores)
        val matcher = Pattern.compile("(([^,]+)((,-?\\d+)*))\\|(([^,]+)((,-?\\d+)*))").matcher(scores)
        if (!matcher.find())
            throw IllegalArgumentException("Invalid scores format: " + scores)

        val firstName = matcher.group(2)
        val firstScores = matcher.group(3).substring(1).split(",").toTypedArray()
        val secondName = matcher.group(6)
        val secondScores = matcher.group(7).substring(1).split(",").toTypedArray()
        require(firstScores.size == secondScores.size) { "Invalid scores format: " + scores }

        if (firstName == blackPlayer?.name) {
            blackPlayerScores = Scores(firstName, firstScores)
            redPlayerScores = Scores(secondName, secondScores)
        } else {
            require(secondName == blackPlayer?.name) {
                "Unknown players scores: " + firstName + ' ' + secondName + " on table: " +
                        blackPlayer?.name + ' ' + redPlayer?.name + " scores: " + scores
            }
            blackPlayerScores = Scores(secondName, secondScores)
            redPlayerScores = Scores(firstName, firstScores)
        }

        for (ll in listeners) {
            ll.onScoreChanged()
        }
    }

    /**
     * Seats a player who is not already seated, filling red first and then black; when both seats
     * are taken nothing changes.
     */
    override fun onPlayerJoined(player: Player) {
        super.onPlayerJoined(player)

        if (redPlayer != null && player.pid == redPlayer!!.pid) {
            //noop
        } else if (blackPlayer != null && player.pid == blackPlayer!!.pid) {
            //noop
        } else if (redPlayer == null)
            redPlayer = player
        else if (blackPlayer == null)
            blackPlayer = player

    }

    /**
     * Only clears the seat whose pid matches; other players leaving change nothing here.
     */
    override fun onPlayerLeft(player: Player) {
        super.onPlayerLeft(player)

        if (redPlayer != null && player.pid == redPlayer!!.pid)
            redPlayer = null
        else if (blackPlayer != null && player.pid == blackPlayer!!.pid) {
            blackPlayer = null
        }
    }

    /**
     * Uses the same mapping as myPileType; a null type is never mine.
     */
    fun isMyPile(pileType: PileType?): Boolean {
        return if (this.redPlayerSide === TableSide.SOUTH) pileType === PileType.SOUTH_CARDS else pileType === PileType.NORTH_CARDS
    }

    fun getPile(pileType: PileType?): Pile? {
        return piles[pileType]
    }

    val myPile: Pile?
        get() = piles[myPileType]

    val hisPile: Pile?
        get() = piles[hisPileType]

    /**
     * Will not hand the turn to a side with an empty hand while the other side has cards. Example:
     * NORTH requested with north 0 and south 10 gives SOUTH. If both hands are empty, the
     * requested side is kept.
     */
    override fun setCurrentTurn(turn: TableSide) {
        val north = piles[PileType.NORTH_CARDS]?.size()
        val south = piles[PileType.SOUTH_CARDS]?.size()

        if (turn === TableSide.NORTH && north == 0 && (south ?: 0) > 0) {
            //can't switch to player while no cards in the pile
            super.setCurrentTurn(TableSide.SOUTH)
        } else if (turn === TableSide.SOUTH && south == 0 && (north ?: 0) > 0) {
            //can't switch to player while no cards in the pile
            super.setCurrentTurn(TableSide.NORTH)
        } else
            super.setCurrentTurn(turn)
    }

    /**
     * The other player is urged throughout PLAY, but in SHOW only after we have confirmed.
     */
    override fun shouldUrgeOtherPlayer(): Boolean {
        return phase != Phase.SHOW || showConfirmed
    }

    /**
     * In SHOW, running out of time confirms the show automatically.
     */
    override fun onMyTimeExpired() {
        super.onMyTimeExpired()

        if (phase === Phase.SHOW) {
            if (!showConfirmed)
                confirmShow()
        }
    }

    /**
     * Debug dump that the move, action and deal handlers log.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Players: " + getTable().getPlayer(0) + " " + getTable().getPlayer(1) + "\n")
        sb.append("Dealer (SOUTH): " + if (dealer == null) "none" else dealer!!.name).append("\n")
        sb.append("Pone (NORTH): " + if (pone == null) "none" else pone!!.name).append("\n")
        if (blackPlayer != null)
            sb.append("Black player: " + blackPlayer + " side: " + blackPlayerSide + "\n")

        if (redPlayer != null)
            sb.append("Red player: " + redPlayer + " side: " + redPlayerSide + "\n")


        sb.append("South cards: ").append(piles[PileType.SOUTH_CARDS]).append("\n")
                .append("North cards: ").append(piles[PileType.NORTH_CARDS]).append("\n")
                .append("Center cards: ").append(piles[PileType.CENTER_CARDS]).append("\n")
                .append("My side: " + mySide + "\n")
                .append("Phase: " + phase + "\n")
                .append("Score: black: $blackPlayerScores red: $redPlayerScores")

        return sb.toString()
    }


    fun addOnPositionListener(listener: OnPositionListener) {
        positionListeners.add(listener)
    }

    fun removeOnPositionListener(listener: OnPositionListener?) {
        positionListeners.remove(listener)
    }

    fun addOnScoreChangeListener(listener: OnScoreChangeListener) {
        scoreListeners.add(listener)
    }

    fun removeOnScoreChangeListener(listener: OnScoreChangeListener?) {
        scoreListeners.remove(listener)
    }

    /**
     * Clears both drag-from flags. putCard sets both, and isCardToMyPile reports whether either
     * one is set.
     */
    fun takeCard() {
        canDragFromDiscard = false
        canDragFromCenterCards = false
    }

    fun putCard() {
        canDragFromDiscard = true
        canDragFromCenterCards = true
    }

    fun isCardToMyPile(): Boolean {
        return canDragFromDiscard || canDragFromCenterCards
    }

    fun canDropCardsToOpponentsHand(): Boolean {
        return canDropCardsToOpponentsHand
    }

    /**
     * After a pass, only the discard flag stays on.
     */
    fun passClicked() {
        isPassClicked = true
        canDragFromCenterCards = false
        canDragFromDiscard = true
    }

    fun canDragFromCenterCards(): Boolean {
        return canDragFromCenterCards
    }

    fun canDragFromDiscard(): Boolean {
        return canDragFromDiscard
    }

    /**
     * Cancels a pending continueCheck without sending anything.
     */
    fun removeReconnectionCallback() {
        handler.removeCallbacks(continueCheck)
    }

    enum class Phase {
        PLAY, SHOW
    }

    /**
     * Character codes used in move strings; fromVal returns null for any other character.
     */
    enum class PileType(val `val`: Char) {
        SOUTH_CARDS('S'), NORTH_CARDS('N'), CENTER_CARDS('C'), STOCK('P');


        companion object {

            fun fromVal(c: Char): PileType? {
                for (t in values()) {
                    if (t.`val` == c)
                        return t
                }

                return null
            }
        }
    }

    /**
     * Values of loadGame field 1; fromVal returns null for numbers not listed.
     */
    enum class GinState(val `val`: Int) {
        STATE_MOVE_TAKE(0),
        STATE_MOVE_DROP(1),
        STATE_STOP(2),
        STATE_DROP(3),
        STATE_INIT(4),
        STATE_INIT_0(5),
        STATE_INIT_1(6),
        STATE_KNOCK(7),
        STATE_WATCH(8),
        STATE_MOVE_TAKE_2(9),
        STATE_MOVE_TAKE_CL(10),
        STATE_MOVE_TAKE_OP(11),
        STATE_MOVE_DROP_OP(12);


        companion object {

            fun fromVal(i: Int): GinState? {
                for (s in values()) {
                    if (s.`val` == i)
                        return s
                }

                return null
            }
        }
    }

    /**
     * Holds one player's score list; the sum is fixed at construction and add returns a new
     * instance instead of changing this one.
     */
    class Scores {
        val playerName: String?

        private val scores: MutableList<Int>
        val scoresSum: Int


        /**
         * An empty record with sum 0, used when a round or match is reset.
         */
        constructor(player: Player?) {
            this.playerName = player?.name

            this.scores = ArrayList()
            this.scoresSum = 0
        }

        constructor(playerName: String?, scores: List<Int>) {
            this.playerName = playerName
            this.scores = ArrayList(scores)

            var sum = 0
            for (s in scores)
                sum += s

            this.scoresSum = sum
        }

        /**
         * Parses server strings: negative entries are skipped and left out of the sum, and a
         * non-number throws NumberFormatException.
         */
        constructor(playerName: String?, scores: Array<String>) {
            this.playerName = playerName
            this.scores = ArrayList(scores.size)

            var sum = 0
            for (s in scores) {
                val points = s.toInt()
                if (points >= 0) {
                    this.scores.add(points)
                    sum += points
                }
            }

            this.scoresSum = sum
        }

        /**
         * Read-only view over the internal list.
         */
        fun getScores(): List<Int> {
            return Collections.unmodifiableList(this.scores)
        }

        fun add(score: Int): Scores {
            val newScores = ArrayList(this.scores)
            newScores.add(score)
            return Scores(playerName, newScores)
        }
    }


    /**
     * MOVE_DEAL and MOVE_OPEN are the deal types onDealRecieved handles; BEST_MELD is the default
     * meld index for knock.
     */
    companion object {
        private const val BEST_MELD = -1
        private const val MOVE_DEAL = 2
        private const val MOVE_OPEN = 4
    }


}
