/*
 * Keeps the client's model of the lobby and updates it from server events that arrive through the
 * got*, join* and leave* methods. The model is players keyed by pid, tables keyed by tid, and the
 * lobby chat lines. Chat and table-list views read it through ChatDataSource and
 * TableListDataSource as copied lists plus version counters, and each mutation bumps a counter so
 * a reader can tell its copy is stale. The current player's own table is held in myTable, and most
 * game events (binary moves, progress, scores, deals) reach its gameState only after the tid is
 * checked against myTable. setIAm has to run before the current player's joinPlayer, because
 * currentPlayer is only set when a joining pid equals currentPlayerPid; resetState returns every
 * field to its starting value.
 */
package com.syvavex.base.misc

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.network.LagMode
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.game.model.BaseGameState
import com.syvavex.base.game.model.NotificationService
import com.syvavex.base.game.model.ReconnectionTimer
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.invites.InviteModule
import com.syvavex.base.listeners.TCPClientActionProvider
import com.syvavex.base.model.AbstractModelFactory
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.ChatDataSource
import com.syvavex.base.model.ChatLineModel
import com.syvavex.base.model.Decoder
import com.syvavex.base.model.Player
import com.syvavex.base.model.Stat
import com.syvavex.base.model.TableListDataSource
import com.syvavex.base.model.TableOptions
import com.syvavex.base.model.Tournament
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.ui.interfaces.DataProviderListener
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.sebbia.utils.Log
import com.sebbia.utils.MessageBox
import java.io.UnsupportedEncodingException
import java.util.LinkedList
import java.util.regex.Pattern
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * tcpClient is used here only to change the ping interval. actionProvider is used for every
 * outgoing request (alive, lag, join and leave) and is also shared with the InviteModule.
 */
@Suppress("RedundantModalityModifier", "UnusedParameter")
class DataProvider(private val tcpClient: TCPClient, actionProvider: TCPClientActionProvider) :
    ChatDataSource,
    TableListDataSource {

    /**
     * Mirrors currentPlayer: the setter below pushes each assignment into this flow. Collectors
     * therefore see null after resetState and the Player object once joinPlayer matches
     * currentPlayerPid.
     */
    val playerObservable = MutableStateFlow<Player?>(null)

    /**
     * The pid announced by setIAm. It is 0 until then and again after resetState, and joinPlayer
     * compares each joining pid against it.
     */
    var currentPlayerPid: Int = 0
        private set
    /**
     * Every assignment, including the null in resetState, is also published on playerObservable,
     * so the two values cannot drift apart.
     */
    var currentPlayer: Player? = null
        set(value) {
            field = value
            playerObservable.value = value
        }

    /**
     * Shared between gotGame and the binary gotMove. gotGame sets its string base from the TRNID
     * payload (or "-1" on END/BREAK), and gotMove decodes each move with whatever base was last
     * set.
     */
    val decoder: Decoder = Decoder()

    /**
     * When non-null, the chat title switches to the tournament title, and an ALL message from a
     * player flagged isTD is also copied to every known table.
     */
    var tournament: Tournament? = null

    /**
     * Set only in tablePlayerJoined when the joining player is currentPlayer; cleared by
     * removeTable and resetState. gotGameProgress, the binary gotMove, gotScore and gotDeal drop
     * events for any other table.
     */
    var myTable: BaseTable? = null
        private set

    /**
     * bTickAllow and rcTimeLeft are only ever reset here, rcLeft is also written by setIAm, and
     * trid is written by gotGame: -1 after END/BREAK, or the parsed TRNID value.
     */
    private var bTickAllow: Boolean = false
    private var rcLeft: Int = 0
    private var rcTimeLeft: Int = 0
    private var trid: Long = 0

    /**
     * Both maps are keyed by the ids the server sends, so a second join with the same id replaces
     * the entry. The chat list grows with each lobby line until resetState clears it.
     */
    private val players: MutableMap<Int, Player> = HashMap()
    private val lobbyChatLines: MutableList<ChatLineModel> = LinkedList()
    private val tables: MutableMap<Int, BaseTable> = HashMap()

    /**
     * Monotonic change counters that views compare against a saved value. They only ever increase,
     * except for the reset to 0 in resetState.
     */
    private var playersListVersion = 0
    private var messagesListVersion = 0
    private var tablesListVersion = 0

    /**
     * The most recent join or leave in the player list, paired with lastActivityPlayer below.
     * UNKNOWN with a null player means nothing has happened since the last reset.
     */
    var lastActivity = PlayerListActivity.UNKNOWN
        private set

    var lastActivityPlayer: Player? = null
        private set

    /**
     * Any assignment, true or false, also drops every pending invite through the custom setter.
     */
    var doNotDisturb: Boolean = false
        set(value) {
            field = value
            inviteModule.clearInvites()
        }

    /**
     * addCountryListener and addLagListener skip a listener that is already registered;
     * addOnCurrentPlayerStatChangeListener does not, so a repeated add there means repeated
     * callbacks.
     */
    private val countryListeners: MutableList<CountryListener> = ArrayList()
    private val lagListeners: MutableList<LagListener> = ArrayList()
    private val currentPlayerStatListeners: MutableList<OnCurrentPlayerStatChangeListener> = ArrayList()

    /**
     * Kept under a separate name from the constructor parameter so that the got* handlers can
     * reply, for example to lag requests and NORMAL alive modes.
     */
    private val tcpClientActionProvider: TCPClientActionProvider = actionProvider

    /**
     * Constructed during property initialisation with a reference to this DataProvider, so it may
     * call back into the getters here.
     */
    val inviteModule = InviteModule(this, actionProvider)

    /**
     * Evaluated once at construction. When the locale string resource is "en", localizeChatText
     * returns its input unchanged without trying any template.
     */
    private val shouldAttemptToLocalize: Boolean =
        BaseApplication.instance.getString(R.string.locale) != "en"

    /**
     * Tid of a table being watched, with -1 meaning none. showServiceNotification compares it with
     * myTable and then puts it back to -1.
     */
    var observationTableID = -1

    /**
     * Shortcut to the application's resources, used for every user-visible string this class
     * builds.
     */
    private fun getString(resId: Int): String {
        return BaseApplication.instance.getString(resId)
    }

    /**
     * The order matters: the notification service is stopped and myTable's game state is reset
     * before the reference is dropped. The doNotDisturb assignment clears invites through its
     * setter, and clearInvites is then called again explicitly.
     */
    fun resetState() {
        currentPlayerPid = 0
        currentPlayer = null

        // Done first so that no notification for the old table survives the reset.
        hideServiceNotification()

        // resetGameState needs a live table reference, so it runs before myTable is nulled.
        if (myTable != null) {
            myTable!!.resetGameState()
            myTable = null
        }

        bTickAllow = false
        rcLeft = 0
        rcTimeLeft = 0
        trid = 0

        players.clear()
        lobbyChatLines.clear()
        tables.clear()

        playersListVersion = 0
        messagesListVersion = 0
        tablesListVersion = 0

        lastActivity = PlayerListActivity.UNKNOWN
        lastActivityPlayer = null

        doNotDisturb = false

        inviteModule.clearInvites()
    }

    // Parses "I am" command
    fun setIAm(myPid: Int, rcLeft: Int) {
        // rcLeft is stored but no method here reads it. The pid matters because joinPlayer only
        // recognises the current player if this call came first.
        Log.d("I am recieved, my pid = $myPid")
        this.currentPlayerPid = myPid
        this.rcLeft = rcLeft
    }

    /**
     * A null player is ignored. Otherwise the player is inserted or replaced by pid, the version
     * is bumped and the player is recorded as the last join, even when it only replaces an
     * existing entry.
     */
    fun joinPlayer(player: Player?) {
        if (player == null) {
            return
        }

        // This is the only place currentPlayer is assigned a non-null value, which also publishes
        // it through playerObservable.
        if (player.pid == currentPlayerPid) {
            currentPlayer = player
        }

        players[player.pid] = player

        ++playersListVersion
        lastActivity = PlayerListActivity.PLAYER_JOINED
        lastActivityPlayer = player
    }

    /**
     * An unknown pid returns early without bumping the version or touching lastActivity. A known
     * pid is removed and remembered as the last player to leave.
     */
    fun leavePlayer(pid: Int, reason: Int) {
        val player = players[pid] ?: return

        players.remove(pid)

        ++playersListVersion
        lastActivity = PlayerListActivity.PLAYER_LEFT
        lastActivityPlayer = player
    }

    /**
     * Creates the table through AbstractModelFactory on first sight of a tid, otherwise applies
     * the new options to the existing object. The version is bumped in both cases.
     */
    fun joinTable(tid: Int, opts: TableOptions?) {
        var table = tables[tid]

        Log.d("DataProvider.joinTable")

        if (table == null) {
            table = AbstractModelFactory.getInstance().createTable(tid, opts)
            tables.put(tid, table)
        } else {
            table.setOpt(opts)
        }

        // Warns only when the current player is seated as a playing participant at this table and
        // every game seat is taken. An option change seen by watchers or by players at other
        // tables posts nothing.
        if (currentPlayer != null && table != null) {
            if (currentPlayer!!.isMyTable(table) && table.isAllPlaying) {
                if (currentPlayer!!.isPlaying(table)) {
                    val builder = Messenger.MessageBuilder()
                    builder.setTitle(getString(R.string.MB_WARNING))
                    builder.setMessage(getString(R.string.TABLE_OPTIONS_CHANGED))

                    Messenger.getInstance().postMessage(builder.create(), false)
                }
            }
        }

        ++tablesListVersion
    }

    /**
     * Each of the three checks (negative ids, unknown table, unknown player) logs and returns
     * without bumping the version. Only a fully valid event changes the owner.
     */
    fun tableOwnerChanged(tid: Int, pid: Int) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tableOwnerChanged: invalid params: $tid, $pid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on tableOwnerChanged: table doesn't exist: $tid, $pid")
            return
        }

        val player = players[pid]
        if (player == null) {
            Log.w("Error on tableOwnerChanged: player doesn't exist: $tid, $pid")
            return
        }

        table.owner = pid

        ++tablesListVersion
    }

    /**
     * First scans every seat for the player. If the player sits in a game seat (index below
     * gamePlayers), that seat is kept. If the player sits in a watcher seat, the old seat is
     * emptied before the new one is filled. For example, with gamePlayers 2, a player found at
     * seat 3 who moves to seat 0 has seat 3 cleared first.
     */
    fun tablePlayerJoined(tid: Int, pid: Int, seat: Int, callback: (() -> Unit)?) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tablePlayerJoined: invalid params: $tid, $pid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on tablePlayerJoined: table doesn't exist: $tid, $pid")
            return
        }

        val player = players[pid]
        if (player == null) {
            Log.w("Error on tablePlayerJoined: player doesn't exist: $tid, $pid")
            return
        }

        var playerWasAlreadySeated = false
        var playerWasAlreadySeatedAsGamePlayer = false

        // Stops at the first match, so a player is assumed to occupy at most one seat per table.
        for (i in 0 until BaseTable.SEATS) {
            if (table.getPlayer(i) == player) {
                val gamePlayersCount = table.gamePlayers

                if (i < gamePlayersCount) {
                    playerWasAlreadySeatedAsGamePlayer = true
                } else {
                    playerWasAlreadySeated = true
                    table.setPlayer(i, null)
                }

                break
            }
        }

        // Links the player to this table only when not already linked, so a seat change at the
        // same table keeps the existing link.
        if (!player.isMyTable(table)) {
            player.setTable(table)
        }

        // The new seat is filled unconditionally, even when the scan above left the old game seat
        // in place.
        table.setPlayer(seat, player)

        // Once a game seat is filled and every game seat is taken, the table's invite is withdrawn
        // because nobody else can join as a player.
        if (seat >= 0 && seat < table.gamePlayers) {
            if (table.isAllPlaying) {
                inviteModule.removeInvite(table)
            }
        }

        // Only the current player's own joins set myTable, post the "table joined" line into that
        // table's chat and may open the game screen.
        if (player == currentPlayer) {
            Log.d("I'm joining table: " + table.tid)
            myTable = table

            val text = String.format("%s <%s>.",
                BaseApplication.instance.getString(R.string.TABLE_JOINED),
                table.tableNumber)

            showMessage(text, table.tid, 0)

            // A player found at any seat of this table before the join is only changing seats, so
            // the game activity is opened only for a fresh arrival, after the game state has been
            // told about the join.
            if (!playerWasAlreadySeated && !playerWasAlreadySeatedAsGamePlayer) {
                Log.d(javaClass.simpleName,
                    "Launching game activity from DataProvider, tablePlayerJoined")
                myTable?.gameState?.onPlayerJoined(currentPlayer)
                myTable?.gameState?.onStartOpenGame()
                // Needs a current activity that is an AppCompatActivity; the navigator is built
                // from it to launch the game screen.
                val activity = BaseActivity.currentActivity as AppCompatActivity
                val activityNavigator = ActivityNavigator(activity)
                activityNavigator.startGameActivity()
            }

            // The callback runs only for the current player's own join, after myTable is set and
            // any navigation has started.
            if (callback != null) {
                callback()
            }
        }

        // Rings the join bell when someone else sits down at a table where the current player is
        // seated as a playing participant.
        currentPlayer?.let {
            if (it.isMyTable(table) && it.isPlaying(table) && player !== currentPlayer) {
                SoundEngine.getInstance().playSound(SoundEngine.Sound.BELL, SoundEngine.Category.JOIN_TABLE)
            }
        }

        ++tablesListVersion
    }

    /**
     * Does nothing without myTable. Otherwise it starts NotificationService with myTable's number
     * when the watched table is not the player's own table and the setting allows it, and then
     * resets observationTableID to -1 either way.
     */
    fun showServiceNotification() {
        if (myTable != null) {
            val table = tables[observationTableID]
            val showNotification = SettingPreferences.instance.showNotification

            // When observationTableID is -1 or unknown, the lookup gives null, which differs from
            // a non-null myTable, so the notification is shown.
            if (table != myTable && showNotification) {
                val applicationContext = BaseApplication.instance.applicationContext
                val notificationIntent =
                    Intent(applicationContext, NotificationService::class.java)
                notificationIntent.putExtra(NotificationService.EXTRA_TABLE_NUM, myTable?.tableNumber)
                applicationContext.startService(notificationIntent)
            }

            observationTableID = -1
        }
    }

    /**
     * Stops NotificationService without checking whether it was started, so it can be called
     * freely, as resetState and leaveTable do.
     */
    fun hideServiceNotification() {
        val applicationContext = BaseApplication.instance.applicationContext
        val notificationIntent = Intent(applicationContext, NotificationService::class.java)
        applicationContext.stopService(notificationIntent)
    }

    /**
     * Validates the ids, then picks who left. A valid sIndex takes whoever sits at that seat,
     * which may differ from pid's player; otherwise the seat is taken from the player's own
     * record. Three cases follow: the current player leaving their own table, another player
     * leaving the current player's table, and everyone else.
     */
    fun tablePlayerLeft(tid: Int, pid: Int, sIndex: Int, forced: Boolean) {
        var sIndex = sIndex

        if (tid < 0 || pid < 0) {
            Log.w("Error on tablePlayerLeft: invalid params: $tid, $pid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on tablePlayerLeft: table doesn't exist: $tid, $pid")
            return
        }

        val tempPlayer = players[pid]
        if (tempPlayer == null) {
            Log.w("Error on tablePlayerLeft: player doesn't exist: $tid, $pid")
            return
        }
        var player: Player? = tempPlayer

        // The server seat index wins over the player record. For example, sIndex 1 clears seat 1
        // even if pid's player is recorded elsewhere.
        if (sIndex >= 0 && sIndex < BaseTable.SEATS) {
            player = table.getPlayer(sIndex)
        } else {
            // Falls back to the seat the player record holds for this table. This can be out of
            // range, in which case no seat is cleared below.
            sIndex = tempPlayer.getSeat(table)
        }

        if (player == null) {
            Log.w("Error on tablePlayerLeft: cannot find the player who left the table: $tid, $pid")
            return
        }

        // The current player is leaving their own table: the player is taken back to the main hall
        // and the method returns before the generic cleanup, which removeTable already performs.
        if (player === currentPlayer && currentPlayer?.isMyTable(table) == true) {
            if (myTable == null) {
                return
            }
            Log.d("DataProvider.tablePlayerLeft; myTable and me leaving")

            // Must come before removeTable, because stopNotification reads myTable's number for
            // its chat line and removeTable sets myTable to null.
            stopNotification(BaseApplication.instance)

            removeTable()

            val activity = BaseActivity.currentActivity as AppCompatActivity
            val activityNavigator = ActivityNavigator(activity)
            activityNavigator.startMainHallActivity(true)
            return

        } else if (player !== currentPlayer && currentPlayer?.isMyTable(table) == true) {
            // A human leaving the current player's table is announced with their role. The role is
            // "player" when the seat is below gamePlayers: with gamePlayers 2, seat 1 gives
            // MB_PLAYER and seat 3 gives MB_WATCHER.
            if (!player.isBotPlayer) {

                var role = getString(R.string.MB_WATCHER)
                if (sIndex >= 0 && sIndex < table.gamePlayers) {
                    role = getString(R.string.MB_PLAYER)
                }

                val leftBoard = getString(R.string.MB_LEFTBOARD)
                val text = String.format("%s%s (%s) %s", "> ", player.name, role, leftBoard)

                showMessage(text, table.tid, 0)

                myTable?.gameState?.opponentLeftTable()
            } else if (player.isPhantomBot() && !forced) {
                return
            }
        }

        // Generic cleanup: unlink the player, empty the seat if it is in range, and forget the
        // table and its invite once nobody sits there.
        player.setTable(null)
        if (sIndex >= 0 && sIndex < BaseTable.SEATS) {
            table.setPlayer(sIndex, null)
        }

        if (!table.hasPlayers()) {
            inviteModule.removeInvite(table)
            tables.remove(tid)
        }

        ++tablesListVersion
    }

    /**
     * Takes the current player off myTable and then forgets myTable. The seat is read before
     * setTable(null); when there is no current player the seat defaults to 0.
     */
    private fun removeTable() {
        val seat = currentPlayer?.getSeat(myTable) ?: 0

        currentPlayer?.setTable(null)
        if (seat >= 0 && seat < BaseTable.SEATS) {
            myTable?.setPlayer(seat, null)
        }

        // The table is dropped from the lobby map when it is now empty, or when it is a phantom
        // table even if it still has occupants.
        if (myTable?.hasPlayers() == false || myTable!!.isPhantomTable()) {
            val table = myTable as BaseTable
            inviteModule.removeInvite(table)
            tables.remove(table.tid)
        }

        // The game state is reset before the reference is cleared, mirroring resetState.
        myTable?.resetGameState()
        myTable = null

        ++tablesListVersion
    }

    /**
     * Appends to the lobby chat and bumps the version that getMessagesListVersion reports.
     */
    private fun chatLineRecieved(line: ChatLineModel) {
        lobbyChatLines.add(line)
        ++messagesListVersion
    }

    /**
     * System-style lines carry sender and receiver pid -1. This overload also has no name and a
     * name colour of 0.
     */
    fun showMessage(text: String?, inWhich: Int, textColor: Int) {
        showMessage(-1, -1, null, 0, text, inWhich, textColor)
    }

    fun showMessage(name: String?, nameColor: Int, text: String?, inWhich: Int, textColor: Int) {
        showMessage(-1, -1, name, nameColor, text, inWhich, textColor)
    }

    /**
     * Routes by inWhich. IN_ALL goes to the lobby only, IN_BOTH to the current player's table (if
     * any) and the lobby, and IN_TBL to that table only. Any other value is treated as a tid; the
     * IN_* constants are negative, so they never collide with a valid tid.
     */
    private fun showMessage(senderPid: Int, recieverPid: Int, name: String?, nameColor: Int,
                            text: String?, inWhich: Int, textColor: Int) {
        val line = ChatLineModel(senderPid, recieverPid, name, nameColor, text, textColor)

        // For the IN_TBL and IN_BOTH routes, a player with no table simply gets no table line;
        // IN_BOTH still adds the lobby line.
        if (inWhich == IN_ALL) {
            chatLineRecieved(line)
        } else if (inWhich == IN_BOTH) {
            val currentTable = currentPlayer?.getTable()
            currentTable?.chatLineRecieved(line)
            chatLineRecieved(line)
        } else if (inWhich == IN_TBL) {
            val currentTable = currentPlayer?.getTable()
            currentTable?.chatLineRecieved(line)
        } else {
            // An unknown tid drops the line silently.
            val table = tables[inWhich]

            if (table != null) {
                val isAnonymousUser = currentPlayer?.isNotPlayer == true
                val disallowChatMessages =
                    SettingPreferences.instance.disallowChatMessagesPref

                // Lines for a specific tid are kept when the user has not disallowed chat, or when
                // the current player is flagged isNotPlayer, regardless of that setting.
                if (isAnonymousUser || !disallowChatMessages) {
                    table.chatLineRecieved(line)
                }
            }
        }
    }

    /**
     * Returns the text unchanged for the game whose id is 9, for the "en" locale, when no template
     * matches, or when formatting throws. Templates are tried in declaration order, and the first
     * one that matches and formats without error wins.
     */
    private fun localizeChatText(text: String): String {

        // Chat messages of game 9 are never localized
        if (Game.getInstance().gameId == 9) {
            return text
        }

        if (!shouldAttemptToLocalize) {
            return text
        }

        Log.d("Trying to localize chat message: $text")

        // The try covers only localize, so a failing template is logged and the loop continues
        // with the remaining templates.
        for (message in LocalizableMessage.values()) {
            if (message.matches(text)) {
                try {
                    return message.localize(text)
                } catch (e: Exception) {
                    if (Log.LOG_ENABLED) {
                        Log.e("Cannot localize $text")
                        e.printStackTrace()
                    }
                }
            }
        }

        Log.w("Cannot localize chat message: $text")

        return text
    }

    /**
     * Turns a raw chat packet into one or more ChatLineModel entries according to its MessageType.
     * The color string is parsed before any branch runs. COMMAND and unrecognised types produce
     * nothing.
     */
    fun gotChatMessage(
        type: Byte,
        senderPid: Int,
        recieverPid: Int,
        tid: Int,
        txt: String,
        color: String
    ) {
        var recieverPid = recieverPid
        var text = txt
        Log.d("Recieved chat messag of type " + MessageType.fromByte(type) + ": " + text)

        var player: Player?
        var name: String?
        var nameColor: Int

        val textColor = parseColor(color)

        when (MessageType.fromByte(type)) {
            // Lobby message from another player. An unknown or muted sender is dropped; money
            // players get a blue name, others black.
            MessageType.ALL -> {

                player = players[senderPid]

                if (player == null || player.isMuted) {
                    return
                }

                name = player.name
                nameColor = if (player.isMoneyPlayer) Color.BLUE else Color.BLACK
                text = String.format("%s%s: %s", "> ",
                    BaseApplication.instance.getString(R.string.chat_target_all), text)

                showMessage(name, nameColor, text, IN_ALL, textColor)
                if (tournament != null && player.isTD) {
                    // A tournament director's lobby message is also replayed as a TABLE message on
                    // every known table, using the original txt rather than the prefixed text. The
                    // loop runs over a copy of the table collection.
                    for (tempTable in ArrayList(tables.values)) {
                        gotChatMessage(MessageType.TABLE.value.toByte(), senderPid, recieverPid,
                            tempTable.tid, txt, color)
                    }
                }
            }

            // Info lines are localized and go only to the current player's table.
            MessageType.INFO -> {
                showMessage(localizeChatText(text), IN_TBL, textColor)
            }

            // Private message to the current player: the receiver is forced to currentPlayerPid
            // and the line goes to both the lobby and the table.
            MessageType.INDIV -> {
                player = players[senderPid]

                if (player == null || player.isMuted) {
                    return
                }
                // The incoming receiver value is overwritten, so the stored line always names the
                // current player as receiver.
                recieverPid = currentPlayerPid
                name = player.name
                nameColor = if (player.isMoneyPlayer) Color.BLUE else Color.BLACK
                text = String.format(": %s", text)

                showMessage(senderPid, recieverPid, name, nameColor, text, IN_BOTH, textColor)
            }

            // Outside game 9, only server lines starting with "Hi ", "Reconnection " or "You"
            // pass; all others are dropped.
            MessageType.GOD -> {
                if (Game.getInstance().gameId != 9 && !text.startsWith("Hi ")
                    && !text.startsWith("Reconnection ") && !text.startsWith("You")) {
                    return
                }

                if (Game.getInstance().gameId != 9) {
                    // Cuts the text just before the tip marker, and idx - 1 also drops the
                    // character in front of it. For example, "Hi Ann! TIP OF THE DAY: x" becomes
                    // "Hi Ann!". Any text that reaches here starts with one of the prefixes above,
                    // so idx is never 0.
                    val idx = text.indexOf("TIP OF THE DAY:")
                    if (idx != -1) {
                        text = text.substring(0, idx - 1)
                    }
                }

                text = "> " + localizeChatText(text)
                showMessage(text, IN_BOTH, textColor)
            }

            // Echo of the current player's own message. It goes to the given table when tid is at
            // least 0, to the lobby and table when it was private (receiver not -1), and to the
            // lobby alone otherwise.
            MessageType.YOU -> {
                val inWhich = if (tid >= 0) tid else if (recieverPid != -1) IN_BOTH else IN_ALL
                name = currentPlayer?.name
                nameColor = if (currentPlayer?.isMoneyPlayer == true) Color.BLUE else Color.BLACK
                text = String.format(": %s", text)

                showMessage(currentPlayerPid, recieverPid, name, nameColor, text, inWhich, textColor)
            }

            // Table chat from another player. An unknown or muted sender is dropped; otherwise the
            // localized line goes to table tid, where showMessage applies the chat-disallow
            // setting.
            MessageType.TABLE -> {
                player = players[senderPid]
                if (player == null || player.isMuted) {
                    return
                }
                name = player.name
                nameColor = if (player.isMoneyPlayer) Color.BLUE else Color.BLACK
                text = String.format("%s %s", "> ", localizeChatText(text))

                showMessage(senderPid, recieverPid, name, nameColor, text, tid, textColor)
            }

            else -> {
            }
        }
    }

    /**
     * Notified after goFingerPlayer stores a player's country.
     */
    interface CountryListener {
        fun countryChange()
    }

    /**
     * Notified after gotLagMode stores a lag value for a player.
     */
    interface LagListener {
        fun lagChange()
    }

    /**
     * Despite its name, fired for a stat update to any known player, not only the current one.
     */
    interface OnCurrentPlayerStatChangeListener {
        fun onCurrentPlayerStatChange()
    }

    /**
     * A negative or unknown pid is logged and ignored. For a known pid, every stat listener is
     * notified even when stat is null and nothing was stored. The players list version is not
     * bumped.
     */
    fun updatePlayerStat(pid: Int, stat: Stat?) {
        if (pid < 0) {
            Log.e("Cannot update stat: invalid player $pid")
            return
        }

        val player = players[pid]
        if (player == null) {
            Log.e("Cannot update stat: player does not exist $pid")
            return
        }

        if (stat != null) {
            player.setStatistics(stat)
        }

        for (listener in currentPlayerStatListeners) {
            listener.onCurrentPlayerStatChange()
        }
    }

    /**
     * A decode exception is logged and the avatar is left unchanged. decodeByteArray returns null
     * for undecodable bytes without throwing, and that null is then stored as the avatar. An
     * unrecognised size type falls back to MEDIUM.
     */
    fun updatePlayerAvatar(pid: Int, type: Int, data: ByteArray) {
        val player = players[pid]
        if (player == null) {
            Log.w("Cannot update avatar: cannot find player $pid")
            return
        }

        var bm: Bitmap? = null

        try {
            bm = BitmapFactory.decodeByteArray(data, 0, data.size)

            if (bm != null) {
                // Marks the bitmap as default-density, so drawing scales it as though it were made
                // for the baseline screen density.
                bm.density = DisplayMetrics.DENSITY_DEFAULT
            }
        } catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.w("Cannot update avatar: cannot decode avatar for player $pid")
                e.printStackTrace()
            }
            return
        }

        val avatarSize = Player.AvatarSize.fromInt(type) ?: Player.AvatarSize.MEDIUM

        player.setAvatar(avatarSize, bm)

        ++playersListVersion
    }

    /**
     * An unknown pid or unknown mode is ignored. NORMAL for the current player is answered by
     * sending the same mode back; BOT marks the player as a bot without bumping the version; SLEEP
     * and WAKEUP toggle the away flag and bump it.
     */
    fun gotAliveMode(pid: Int, mode: Byte) {
        val player = players[pid] ?: return
        val aliveMode = AliveMode.fromByte(mode)

        when (aliveMode) {
            AliveMode.NORMAL -> {
                if (pid == currentPlayerPid) {
                    tcpClientActionProvider.sendAlive(mode)
                }
            }
            AliveMode.BOT -> player.isBot = true
            AliveMode.SLEEP, AliveMode.WAKEUP -> {
                player.isAway = aliveMode === AliveMode.SLEEP
                ++playersListVersion
            }
            else -> {
            }
        }
    }

    /**
     * Returns a fresh copy, so callers may keep or modify it without affecting the map.
     */
    override fun getPlayersList(): List<Player> {
        return ArrayList(players.values)
    }

    /**
     * REAL_PLAYER leaves out players flagged isBotPlayer; a null filter returns a copy of every
     * player.
     */
    fun getPlayersList(filter: PlayerFilter?): List<Player> {
        return if (filter == PlayerFilter.REAL_PLAYER) {
            val tempList: MutableList<Player> = ArrayList()
            for (player in players.values) {
                if (!player.isBotPlayer) {
                    tempList.add(player)
                }
            }
            tempList
        } else {
            ArrayList(players.values)
        }
    }

    override fun getPlayersListVersion(): Int {
        return playersListVersion
    }

    /**
     * Copy of the lobby lines only; table chat is held by each table.
     */
    override fun getMessages(): List<ChatLineModel> {
        return ArrayList(lobbyChatLines)
    }

    override fun getMessagesListVersion(): Int {
        return messagesListVersion
    }

    /**
     * Reads the resources on every call, so the title follows whether a tournament is set at that
     * moment.
     */
    override fun getChatTitle(): String {
        return if (tournament != null) {
            BaseApplication.instance.getString(R.string.chat_title_tournament)
        } else {
            BaseApplication.instance.getString(R.string.chat_title)
        }
    }

    /**
     * -1 marks this source as the lobby chat rather than a table's chat.
     */
    override fun getChatTableId(): Int {
        return -1
    }

    override fun getTables(): List<BaseTable> {
        return ArrayList(tables.values)
    }

    override fun getTablesListVersion(): Int {
        return tablesListVersion
    }

    /**
     * Duplicate registrations are ignored, so one removeCountryListener call detaches the
     * listener.
     */
    fun addCountryListener(listener: CountryListener) {
        if (!countryListeners.contains(listener)) {
            countryListeners.add(listener)
        }
    }

    fun removeCountryListener(l: CountryListener?) {
        countryListeners.remove(l)
    }

    /**
     * Stores the country and country code on a known player and then notifies every country
     * listener. Negative or unknown pids are logged and ignored without notifying anyone.
     */
    fun goFingerPlayer(pid: Int, country: String?, countryCode: String?) {
        if (pid < 0) {
            Log.w("stat for player $pid")
            return
        }

        val player = getPlayer(pid)
        if (player == null) {
            Log.w("player doesn't exist, pid=$pid")
            return
        }

        player.country = country
        player.countryCode = countryCode

        for (listener in countryListeners) {
            listener.countryChange()
        }
    }

    fun addLagListener(listener: LagListener) {
        if (!lagListeners.contains(listener)) {
            lagListeners.add(listener)
        }
    }

    fun removeLagListener(l: LagListener?) {
        lagListeners.remove(l)
    }

    /**
     * Text moves are forwarded to the table's game state for any known tid, with no myTable check.
     * An unknown tid is ignored.
     */
    fun gotMove(tid: Int, move: String?) {
        val table = tables[tid]
        table?.gameState?.onMoveRecieved(move)
    }

    /**
     * A lag request is answered at once with LAG_RES, echoing pid and time with tid -1. Other
     * modes store the time as the player's lag only for tid below 0, that is reports not tied to a
     * table, and then notify every lag listener.
     */
    fun gotLagMode(mode: Int, pid: Int, tid: Int, time: Long) {
        if (mode == LagMode.LAG_REQ.value) {
            tcpClientActionProvider.sendLagMode(LagMode.LAG_RES, pid, -1, time)
            return
        }

        val player = players[pid]

        if (player != null && tid < 0) {
            player.lag = time
            for (listener in lagListeners) {
                listener.lagChange()
            }
        }
    }

    /**
     * Checks run in this order: myTable exists, tid is valid and known, the action code is known,
     * and the player sits at that table. A pid of -1 or lower stands for the current player. The
     * action is then delivered to myTable's game state.
     */
    fun gotGame(pid: Int, tid: Int, cmd: Int, data: ByteArray?) {
        if (myTable == null) {
            Log.w("Got game, but no table is currently active: $tid, $pid, $cmd")
            return
        }

        if (tid < 0) {
            Log.w("Error on gotGame: invalid params: $tid, $pid, $cmd")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotGame: table doesn't exist: $tid, $pid, $cmd")
            return
        }

        val action = BaseGameState.Action.fromInt(cmd)
        if (action == null) {
            Log.w("Error on gotGame: unknown action: $tid, $pid, $cmd")
            return
        }

        val player: Player? = if (pid <= -1) currentPlayer else players[pid]

        if (player == null || !player.isMyTable(table)) {
            Log.w("Error on gotGame: player doesn't exist or is not playing on table: $tid, $pid, $cmd")
            return
        }

        // END and BREAK reset the round id to -1, and the decoder base becomes the text "-1".
        if (action == BaseGameState.Action.END || action == BaseGameState.Action.BREAK) {
            trid = -1
            decoder.setStringBase(String.format("%d", trid))
        } else if (action == BaseGameState.Action.TRNID && data != null) {
            try {
                val tridStr = String(data, charset("US-ASCII"))
                trid = tridStr.toLong()
                decoder.setStringBase(tridStr)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException()
            }
        }

        myTable?.gameState?.onActionRecieved(player, action, data)
    }

    /**
     * Accepts the progress snapshot only for myTable; a negative, unknown or foreign tid is logged
     * and dropped before loadGame.
     */
    fun gotGameProgress(status: Byte, tid: Int, turn: Byte, times: IntArray?, moves: String) {
        if (tid < 0) {
            Log.w("Error on gotGameProgress: invalid params: $tid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotGameProgress: table doesn't exist: $tid")
            return
        }

        if (table !== myTable) {
            Log.w("Error on gotGameProgress: i'm not playing on table: $tid")
            return
        }

        if (Log.LOG_ENABLED) {
            Log.d("Game progress recieved: $moves")
        }

        myTable?.gameState?.loadGame(status, turn, times, moves)
    }

    /**
     * The move is decoded before any check, so the decoder runs even for moves that are then
     * discarded.
     */
    fun gotMove(pid: Int, tid: Int, time: Int, move: ByteArray?) {
        val mv = decoder.decode(move)

        // pid -3 marks a move without a sending player
        if (pid < 0 && pid != -3 || tid < 0) {
            Log.w("Error on gotMove: invalid params: $tid, $pid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotMove: table doesn't exist: $tid, $pid")
            return
        }

        if (table !== myTable) {
            Log.w("Error on gotMove: i'm not playing on this table: $tid, $pid")
            return
        }

        var player: Player? = null
        // A pid -3 move is delivered with a null player and skips the player checks.
        if (pid == -3) {
            myTable?.gameState?.onMoveRecieved(null, mv)
            return
        } else {
            player = players[pid]

            if (player == null) {
                Log.w("Error on gotMove: player doesn't exist: $tid, $pid")
                return
            }

            if (!player.isMyTable(table)) {
                Log.w("Error on gotMove: player is not playing on the table: $tid, $pid")
                return
            }
        }

        myTable?.gameState?.onMoveRecieved(player, mv)
    }

    /**
     * Scores are applied only for myTable; a negative, unknown or foreign tid is logged and
     * dropped.
     */
    fun gotScore(type: Int, tid: Int, score: IntArray?) {
        if (tid < 0) {
            Log.w("Error on gotScore: invalid params: $tid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotScore: table doesn't exist: $tid")
            return
        }

        if (table !== myTable) {
            Log.w("Error on gotScore: i'm not playing on this table: $tid")
            return
        }

        table.gameState.onScoresRecieved(type, score)
    }

    /**
     * Same gate as gotScore, with the payload passed to onDealRecieved.
     */
    fun gotDeal(type: Int, tid: Int, deal: String?) {
        if (tid < 0) {
            Log.w("Error on gotScore: invalid params: $tid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotScore: table doesn't exist: $tid")
            return
        }

        if (table !== myTable) {
            Log.w("Error on gotScore: i'm not playing on this table: $tid")
            return
        }

        table.gameState.onDealRecieved(type, deal)
    }

    /**
     * Unlike the score and deal handlers, there is no myTable check, so the delay flag reaches any
     * known table.
     */
    fun gotNetDelay(tid: Int, hasDelay: Boolean) {
        if (tid < 0) {
            Log.w("Error on gotNetDelay: invalid params: $tid")
            return
        }

        val table = tables[tid]
        if (table == null) {
            Log.w("Error on gotNetDelay: table doesn't exist: $tid")
            return
        }

        table.gameState.onGameDelayReceived(hasDelay)
    }

    /**
     * Handles various game commands received from the client.
     *
     * This function processes different game commands (muting, ignoring, help, reconnection, etc.) and performs the necessary actions.
     * It can mute or unmute players, ignore players, show help messages, handle reconnection logic,
     * update ping intervals, and toggle game-specific states.
     *
     * @param type The command type.
     * @param pid Player ID.
     * @param tid Table ID.
     * @param par Parameter associated with the command.
     */
    fun gotCommand(type: Int, pid: Int, tid: Int, par: Int) {
        // Both lookups may give null; each branch decides whether it needs them. An unknown
        // command code is logged and ignored.
        val player = players[pid]
        val table = tables[tid]

        val gameCommand = GameCommand.fromValue(type)

        if (gameCommand == null) {
            Log.e("Unknown game command: $type")
            return
        }

        Log.d("Got game command: $gameCommand")
        when (gameCommand) {
            GameCommand.START_BUTTON_VISIBLE ->
                table?.gameState?.onStartButtonVisibility(par == 1)

            // With a known player, two lines are posted (the name alone, then the full mute
            // notice). Without one, a single "room" notice is posted.
            GameCommand.MUTE -> {
                if (player != null) {
                    player.isMuted = true

                    showMessage("> " + player.name, IN_BOTH, 0)
                    val message = String.format("%s%s%s%s", "> ", player.name,
                        getString(R.string.MB_MUTE), getString(R.string.COMMAND_ASK_HELP))
                    showMessage(message, IN_BOTH, 0)
                } else {
                    val message = String.format("%sroom%s%s", "> ",
                        getString(R.string.MB_MUTE), getString(R.string.COMMAND_ASK_HELP))
                    showMessage(message, IN_BOTH, 0)
                }
            }

            GameCommand.UNMUTE -> {
                if (player != null) {
                    player.isMuted = false

                    val message = String.format("%s%s%s%s", "> ", player.name,
                        getString(R.string.MB_UNMUTE), getString(R.string.COMMAND_ASK_HELP))
                    showMessage(message, IN_BOTH, 0)
                } else {
                    val message = String.format("%sroom%s%s", "> ",
                        getString(R.string.MB_UNMUTE), getString(R.string.COMMAND_ASK_HELP))
                    showMessage(message, IN_BOTH, 0)
                }
            }

            // Ignoring also mutes, so the player's ALL, INDIV and TABLE chat is dropped by
            // gotChatMessage; UNIGNORE clears both flags.
            GameCommand.IGNORE -> {
                if (player != null) {
                    player.isIgnored = true
                    player.isMuted = true

                    val message = String.format("%s%s%s%s", "> ", player.name,
                        getString(R.string.MB_IGNORE), getString(R.string.COMMAND_ASK_HELP))
                    showMessage(message, IN_BOTH, 0)
                }
            }

            GameCommand.UNIGNORE -> {
                if (player != null) {
                    player.isIgnored = false
                    player.isMuted = false

                    val message = String.format("%s%s%s%s", "> ", player.name,
                        getString(R.string.MB_UNIGNORE), getString(R.string.COMMAND_ASK_HELP))
                    showMessage(message, IN_BOTH, 0)
                }
            }

            GameCommand.HELP -> {
                var message = "> " + getString(R.string.COMMAND_HELP)
                showMessage(message, IN_BOTH, 0)

                if (currentPlayer?.isAdmin == true) {
                    message = "> " + getString(R.string.COMMAND_HELP_TD)
                    showMessage(message, IN_BOTH, 0)
                }
            }

            GameCommand.COLORED -> {
                val message = String.format("%s%s%s", "> ", getString(R.string.MB_COLORED),
                    getString(R.string.COMMAND_ASK_HELP))
                showMessage(message, tid, 0)
            }

            GameCommand.UNCOLORED -> {
                val message = String.format("%s%s%s", "> ", getString(R.string.MB_UNCOLORED),
                    getString(R.string.COMMAND_ASK_HELP))
                showMessage(message, tid, 0)
            }

            // Reconnection and pause commands are discarded when the table is unknown, or when the
            // current player exists and does not sit there. With no current player, a known table
            // still receives them.
            GameCommand.POSTPONE, GameCommand.R_ENABLE,
            GameCommand.R_STOP, GameCommand.R_WAIT,
            GameCommand.PM_REQ, GameCommand.PM_WAIT,
            GameCommand.PM_INFO,
            -> {
                if (table == null || currentPlayer != null && !currentPlayer!!.isMyTable(table)) {
                    Log.e("Discarding command: $gameCommand (wrong table$tid)")
                    return
                }

                table.gameState.onReconnectionRecieved(gameCommand, player, par)
            }

            GameCommand.PM_URGE -> {
                if (table == null || currentPlayer != null && !currentPlayer!!.isMyTable(table)) {
                    Log.e("Discarding command: $gameCommand (wrong table$tid)")
                    return
                }

                table.gameState.onUrgeRecieved()
            }

            GameCommand.ALERT ->
                SoundEngine.getInstance().playSound(SoundEngine.Sound.BEEP, SoundEngine.Category.GLOBAL)

            GameCommand.RECONNECTION_TIME -> {
                // par is in seconds: 30 becomes 30000 ms for the reconnection timer. PING_TIME
                // below scales the same way for the TCP ping.
                ReconnectionTimer.setDefaultReconnectionTime(1000L * par)

                Log.d("Reconnection time changed to $par")
            }

            GameCommand.PING_TIME -> {
                tcpClient.setPingInterval(1000L * par)

                Log.d("Ping time changed to $par")
            }

            else -> {
            }
        }
    }

    /**
     * Unknown codes are logged and ignored. SCORE text goes to myTable's game state, and OS is
     * only logged.
     */
    fun gotStringCommand(type: Int, command: String) {
        val gameStringCommand = GameStringCommand.fromValue(type)

        if (gameStringCommand == null) {
            Log.e("Unknown game string command: $type")
            return
        }

        Log.d("Got game string command: $command")

        when (gameStringCommand) {
            GameStringCommand.SCORE ->
                myTable?.gameState?.onScoresRecieved(command)
            else ->
                Log.d("Recieved string command $gameStringCommand: $command")
        }
    }

    /**
     * Handles balance changes for the current player only; other or unknown pids are logged and
     * ignored. An unknown type code counts as OK, which posts just the balance line.
     */
    fun gotMoney(newMoney: Float, pid: Int, typeValue: Int) {
        var newMoney = newMoney
        val player = players[pid]
        val type = MoneyMessageType.fromValue(typeValue) ?: MoneyMessageType.OK

        if (player == null) {
            Log.w("Cannot parse money message for player: "
                + pid + " reason: player not found")
            return
        }

        if (pid != currentPlayerPid) {
            Log.w("Recieved money for other player: $pid")
            return
        }

        // Rounds to cents: 7.126 × 100 gives 712.6, which rounds to 713, so the result is 7.13.
        newMoney = Math.round(newMoney * 100.0f) / 100.0f
        val message = StringBuilder()

        message.append("> ")

        // Differences are taken against the old ticketBalance, which is why the balance is only
        // updated afterwards. For example, an old balance of 10.00 with a START of 8.50 reports a
        // fee of 1.50.
        if (type === MoneyMessageType.WIN) {
            message.append(String.format(
                getString(R.string.chat_message_mini_tourney_win),
                String.format("%.2f", newMoney - player.ticketBalance)))
        } else if (type === MoneyMessageType.START) {
            message.append(String.format(
                getString(R.string.chat_message_mini_tourney_fee),
                String.format("%.2f", player.ticketBalance - newMoney)))
        } else if (type === MoneyMessageType.ABORT) {
            message.append(String.format(
                getString(R.string.chat_message_mini_tourney_refunded),
                String.format("%.2f", newMoney - player.ticketBalance)))
        }

        message.append(String.format(getString(R.string.chat_message_balance),
            String.format("%.2f", newMoney)))

        // The new balance is written both to the player and to the HTTP client's cached user info,
        // if present.
        player.ticketBalance = newMoney
        val info = HTTPClient.instance.currentUserInfo

        info?.accountBalance = newMoney

        showMessage(message.toString(), IN_BOTH, 0)
    }

    /**
     * Unknown tids are ignored. The first two ids are the players swapped.
     */
    fun gotPlayersSwap(tid: Int, playersIds: IntArray) {
        val table = this.getTable(tid)
        if (table != null) {
            table.swapPlayers(this.getPlayer(playersIds[0]), this.getPlayer(playersIds[1]))
        }
    }

    /**
     * Offers OK and a ticket purchase option. The purchase starts only while a current activity
     * exists and is not finishing.
     */
    private fun showInsufficientTicketsDialog(title: String) {
        val builder = Messenger.MessageBuilder()

        val message =
            getString(R.string.join_table_too_poor)

        builder.setTitle(title)
        builder.setMessage(message)
        builder.addOption(getString(R.string.ok)
        ) { _, _ -> }
        builder.addOption(
            getString(R.string.buy_tickets)
        ) { _, _ ->
            if (BaseActivity.currentActivity != null
                && !BaseActivity.currentActivity!!.isFinishing
            ) {
                TicketPurchase.getInstance()
                    .startBuyTickets(BaseActivity.currentActivity as AppCompatActivity)
            }
        }

        Messenger.getInstance().postMessage(builder.create())
    }

    /**
     * Checks run in order: a changed server balance asks for reconnection, a non-money account
     * gets a buy-tickets prompt, and a balance below half the table cost shows the
     * insufficient-tickets dialog. For example, with cost 10, a balance of 4.99 fails and 5.00
     * passes.
     */
    fun haveSufficientFunds(
        context: Context,
        table: BaseTable
    ): Boolean {
        val client = HTTPClient.instance

        if (client.didBalanceChange()) {
            HTTPClient.showReconnectionRequaredDialog()
            return false
        }

        val title = String.format(context.getString(R.string.join_table_error_1s_2s), context.getString(
            R.string.join_l), (table.tid + 1).toString())

        val userInfo = client.currentUserInfo

        if (userInfo != null && !userInfo.isMoneyPlayer) {
            val notMoneyPlayerBuilder = Messenger.MessageBuilder()

            notMoneyPlayerBuilder.setTitle(title)
            notMoneyPlayerBuilder.setMessage(context.getString(R.string.join_table_not_money))
            notMoneyPlayerBuilder.addOption(context.getString(R.string.buy_tickets)
            ) { _, _ ->
                if (BaseActivity.currentActivity != null
                    && !BaseActivity.currentActivity!!
                        .isFinishing
                ) {
                    TicketPurchase.getInstance()
                        .startBuyTickets(BaseActivity.currentActivity as AppCompatActivity)
                }
            }
            Messenger.getInstance().postMessage(notMoneyPlayerBuilder.create())

            return false
        }

        // A null user info, or a null balance, makes the !! throw here.
        if (client.currentUserInfo?.accountBalance!! < table.opt.cost / 2) {
            showInsufficientTicketsDialog(title)
            return false
        }

        return true
    }

    /**
     * Runs client-side checks before sending a join request and returns true only once the request
     * is sent, not when the server confirms. Every refusal shows a message or opens the terms
     * screen and returns false.
     */
    fun joinTable(context: Context, tableId: Int, mode: SendMessageHelper.JoinMode,
                  eulaAccepted: Boolean, callback: (() -> Unit)?): Boolean {
        val table = tables[tableId]
        var errorMessage: String
        var reason: Int

        android.util.Log.d("DataProvide", "DataProvide.joinTable; start; myTable= $myTable" + if (myTable != null) " ; myTableNum=" + myTable?.tableNumber else "")
        Log.d("DataProvide.joinTable; start; myTable= $myTable" + if (myTable != null) " ; myTableNum=" + myTable?.tableNumber else "")

        if (table == null) {
            errorMessage =
                context.getString(R.string.join_table_error_1s_2s)
            errorMessage = String.format(errorMessage,
                context.getString(
                    if (mode === SendMessageHelper.JoinMode.PLAY) R.string.join_l else R.string.watch_l
                ), (tableId + 1).toString())
            reason = R.string.join_table_not_found

            MessageBox.show(context, errorMessage, reason)
            return false
        }

        // PLAY is refused for a full table, an invite-only table, or a paid table without funds.
        // WATCH is refused for any paid table or one that bans watchers.
        when (mode) {
            SendMessageHelper.JoinMode.PLAY -> {
                errorMessage =
                    context.getString(R.string.join_table_error_1s_2s)
                errorMessage = String.format(errorMessage,
                    context.getString(R.string.join_l), table.tableNumber)

                if (table.isAllPlaying) {
                    reason = R.string.join_table_too_full
                    MessageBox.show(context, errorMessage, reason)
                    return false
                } else if (table.opt.inviteOnly) {
                    reason = R.string.join_table_invite_only
                    MessageBox.show(context, errorMessage, reason)
                    return false
                } else if (table.opt.cost > 0 && !haveSufficientFunds(context, table)) {
                    return false
                }

            }

            SendMessageHelper.JoinMode.WATCH -> {
                errorMessage =
                    context.getString(R.string.join_table_error_1s_2s)
                errorMessage = String.format(errorMessage,
                    context.getString(R.string.watch_l), table.tableNumber)

                if (table.opt.cost > 0) {
                    reason = R.string.join_table_no_watch_ticket
                    MessageBox.show(context, errorMessage, reason)
                    return false
                } else if (table.opt.noWatchers) {
                    reason = R.string.join_table_no_watch_allowed
                    MessageBox.show(context, errorMessage, reason)
                    return false
                }
            }
            else -> {
            }
        }

        // A paid table opens the terms screen for this tid instead of joining; the caller is
        // expected to retry with eulaAccepted set.
        if (table.opt.cost > 0 && !eulaAccepted) {
            val activity = context as AppCompatActivity
            val activityNavigator = ActivityNavigator(activity)
            activityNavigator.startTermsActivity(tableId)
            return false
        }

        android.util.Log.d("DataProvide", "DataProvide.joinTable; sendJoinTable; myTable= $myTable"
            + if (myTable != null) " ; myTableNum=" + myTable?.tableNumber else "")
        Log.d("DataProvide.joinTable; sendJoinTable; myTable= $myTable"
            + if (myTable != null) " ; myTableNum=" + myTable?.tableNumber else "")

        // The callback runs right after the request is queued, before tablePlayerJoined reports
        // the actual seat.
        tcpClientActionProvider.sendJoinTable(tableId, mode)

        if (callback != null) {
            callback()
        }

        return true
    }

    /**
     * The notification is hidden even when there is no table. With a table, a LEAVE is sent, the
     * "you left" line is posted, the local seat is cleared, and the main hall is started when
     * requested.
     */
    fun leaveTable(context: Context, needStartMainHallActivity: Boolean) {
        Log.d("DataProvide.leaveTable; start; myTable=$myTable")

        hideServiceNotification()

        if (myTable == null) {
            return
        }

        tcpClientActionProvider
            .sendJoinTable(myTable!!.tid, SendMessageHelper.JoinMode.LEAVE)

        Log.d("DataProvide.leaveTable; sendLeave; myTable= " + myTable?.tableNumber)

        // Must come before removeTable, because the chat line uses myTable's number.
        stopNotification(context)

        removeTable()

        if (needStartMainHallActivity) {
            DataProviderListener.instance.startMainHallActivityWhenLeaveTable()
        }
    }

    /**
     * Stops NotificationService and posts the "you left" line with myTable's number to the lobby.
     * With myTable already null, the number is formatted as "null".
     */
    private fun stopNotification(context: Context) {
        context.stopService(Intent(context, NotificationService::class.java))

        val text = String.format("%s <%s>.",
            context.getString(R.string.TABLE_YOU_LEFT), myTable?.tableNumber)

        showMessage(text, IN_ALL, 0)
    }

    /**
     * Plain map lookups; an unknown id gives null.
     */
    fun getPlayer(pid: Int): Player? {
        return players[pid]
    }

    fun getTable(tid: Int): BaseTable? {
        return tables[tid]
    }

    /**
     * Does not check for duplicates, unlike the country and lag listeners.
     */
    fun addOnCurrentPlayerStatChangeListener(listener: OnCurrentPlayerStatChangeListener) {
        currentPlayerStatListeners.add(listener)
    }

    fun removeOnCurrentPlayerStatChangeListener(listener: OnCurrentPlayerStatChangeListener?) {
        currentPlayerStatListeners.remove(listener)
    }

    /**
     * Like the other code enums here, fromValue scans the constants in order and returns null for
     * an unmatched code.
     */
    enum class WinReason(val value: Int) {
        CHECK_TIME(13),
        CHECK_TIME_DR(26),
        LEAVE(20),
        STALEMATE(4),
        RESIGN(1);

        companion object {
            fun fromValue(value: Int): WinReason? {
                val len = WinReason.values().size
                for (i in 0 until len) {
                    if (WinReason.values()[i].value == value) {
                        return WinReason.values()[i]
                    }
                }
                return null
            }
        }
    }

    enum class WinAction(val value: Int) {
        WIN(6),
        LOST(14),
        DRAW_OK(10),
        LEAVE(20);

        companion object {
            fun fromValue(value: Int): WinAction? {
                val len = WinAction.values().size
                for (i in 0 until len) {
                    if (WinAction.values()[i].value == value) {
                        return WinAction.values()[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * UNKNOWN has resource id 0, so a view showing textResId must handle it as "nothing to show".
     */
    enum class PlayerListActivity(val textResId: Int) {
        UNKNOWN(0),
        PLAYER_JOINED(R.string.main_hall_player_in),
        PLAYER_LEFT(R.string.main_hall_player_out)
    }

    /**
     * Codes handled by gotCommand. AVATAR has no branch there and falls through to the empty else.
     */
    enum class GameCommand(val value: Int) {
        MUTE(0),
        UNMUTE(1),
        IGNORE(2),
        UNIGNORE(3),
        HELP(4),
        POSTPONE(7),
        R_ENABLE(8),
        R_STOP(9),
        R_WAIT(10),
        PM_REQ(11),
        PM_WAIT(12),
        PM_URGE(13),
        AVATAR(14),
        COLORED(15),
        UNCOLORED(16),
        PM_INFO(17),
        ALERT(18),
        RECONNECTION_TIME(21),
        PING_TIME(22),
        START_BUTTON_VISIBLE(25);

        companion object {
            fun fromValue(value: Int): GameCommand? {
                val len = GameCommand.values().size
                for (i in 0 until len) {
                    if (GameCommand.values()[i].value == value) {
                        return GameCommand.values()[i]
                    }
                }
                return null
            }
        }
    }

    enum class GameStringCommand(val value: Int) {
        OS(1),
        SCORE(2);

        companion object {
            fun fromValue(value: Int): GameStringCommand? {
                val len = GameStringCommand.values().size
                for (i in 0 until len) {
                    if (GameStringCommand.values()[i].value == value) {
                        return GameStringCommand.values()[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * gotMoney maps an unmatched code to OK.
     */
    enum class MoneyMessageType(val value: Int) {
        WIN(6),
        START(9),
        ABORT(15),
        OK(0);

        companion object {
            fun fromValue(value: Int): MoneyMessageType? {
                val len = MoneyMessageType.values().size
                for (i in 0 until len) {
                    if (MoneyMessageType.values()[i].value == value) {
                        return MoneyMessageType.values()[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * Private because only gotAliveMode reads it. Codes are compared as bytes against the raw
     * mode.
     */
    private enum class AliveMode(var value: Byte) {
        NORMAL(1),
        SLEEP(2),
        WAKEUP(3),
        BOT(4);

        companion object {
            fun fromByte(b: Byte): AliveMode? {
                val len = AliveMode.values().size
                for (i in 0 until len) {
                    if (AliveMode.values()[i].value == b) {
                        return AliveMode.values()[i]
                    }
                }
                return null
            }
        }
    }

    /**
     * The codes are negative, and fromByte widens the byte to Int before comparing. COMMAND is
     * recognised but produces no chat line.
     */
    enum class MessageType(var value: Int) {
        ALL(-2),
        TABLE(-3),
        INDIV(-4),
        COMMAND(-5),
        YOU(-6),
        GOD(-7),
        INFO(-8);

        companion object {
            fun fromByte(value: Byte): MessageType? {
                val len = MessageType.values().size
                for (i in 0 until len) {
                    if (MessageType.values()[i].value == value.toInt()) {
                        return MessageType.values()[i]
                    }
                }
                return null
            }
        }
    }

    enum class PlayerFilter {
        REAL_PLAYER
    }

    /**
     * Pairs a string resource with an anchored English pattern. localize formats the resource with
     * the captured groups, and constants with no groups return the resource as is.
     */
    private enum class LocalizableMessage(
        private val stringId: Int,
        regex: String
    ) {
        PRESSED_START(R.string.chat_message_pressed_start, "^Pressed 'Start'$"),
        PRESSED_CONTINUE(R.string.chat_message_pressed_continue, "^Pressed 'Continue'$"),
        I_RESIGN(R.string.chat_message_i_resign, "^I resign!$"),
        PLEASE_MOVE(R.string.chat_message_please_move, "^Please move!$"),
        I_RECONNECTED(R.string.chat_message_i_reconnected, "^Reconnection completed. (\\d+) reconnections left. Time remaining for reconnections (\\d+) min.(\\d+) sec.$"),
        I_RECONNECTED_LAST(R.string.chat_message_i_reconnected_disallowed, "^Reconnection completed. Next reconnection disallowed. Reason: (.+)$"),
        GREETINGS(R.string.chat_message_greetings, "^Hi ([^,]+), welcome to SyvaVex (\\w+)!$"),
        RANDOM_DEALER(R.string.chat_message_random_dealer, "^Random selection of the dealer$"),
        LADDER_GAME_STARTED(R.string.chat_message_ladder_game_started, "^Ladder game started$"),
        LADDER_POSITION(R.string.chat_message_ladder_position, "^Your current Ladder ranking:(.+)$"),
        LADDER_WINNER(R.string.chat_message_ladder_game_winner, "^(.+) won in ladder game$"),
        OPPONENTS_USE_THE_SAME_COMPUTER(R.string.chat_message_opponents_use_the_same_computer, "^Opponents use the same computer. Game changed to non-rated.$"),
        SCORE(R.string.chat_message_score, "^Score:\\s*(\\d+)\\s*-\\s*(\\d+)\\s*$");

        /**
         * Compiled once per constant, when the enum is first used.
         */
        private val regex: Pattern = Pattern.compile(regex)

        /**
         * Read on each access, so it follows the current resource configuration.
         */
        private val localizedString: String
            get() = BaseApplication.instance.getString(this.stringId)

        fun matches(text: String): Boolean {
            return regex.matcher(text).matches()
        }

        /**
         * find on a fresh matcher succeeds whenever matches did, so the groups are populated. For
         * example, "Score: 3 - 1" passes "3" and "1" to the SCORE format.
         */
        fun localize(text: String): String {
            val matcher = regex.matcher(text)

            matcher.find()

            return when (this) {
                I_RECONNECTED -> String
                    .format(
                        localizedString,
                        matcher.group(1),
                        matcher.group(2),
                        matcher.group(3)
                    )
                I_RECONNECTED_LAST, LADDER_POSITION, LADDER_WINNER -> String
                    .format(localizedString, matcher.group(1))
                // Only the name group is used; the second argument is the app name from resources
                // in place of the second captured word.
                GREETINGS -> String
                    .format(
                        localizedString,
                        matcher.group(1),
                        BaseApplication.instance.getString(R.string.app_name)
                    )
                SCORE -> String
                    .format(localizedString, matcher.group(1), matcher.group(2))
                else -> localizedString
            }

        }
    }

    companion object {
        /**
         * Negative routing targets for showMessage. Valid tids are 0 or greater, so these never
         * select a real table.
         */
        const val IN_TBL = -2
        const val IN_BOTH = -3
        const val IN_ALL = -4

        /**
         * Forces the alpha byte to 0xFF. For example, "0x00FF00" decodes to 65280 and becomes
         * 0xFF00FF00, opaque green. A string Integer.decode rejects throws NumberFormatException.
         */
        private fun parseColor(color: String): Int {
            return Integer.decode(color) or -0x1000000
        }
    }
}
