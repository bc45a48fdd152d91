/*
 * Turns a server game-over notice into the result dialog for the table the current player sits at.
 * gotWin handles a result naming one player, and gotWin2 handles a list of winner ids. Both check
 * the ids against the DataProvider and build the result text in a StringBuilder. They then mark a
 * free-table win, create a sharing object when the current player won, and pick one of several
 * Messenger dialogs. For guest players a stored game counter is bumped first; once it reaches
 * five, the registered listeners are told to end the session and no dialog or rate prompt is
 * shown.
 */
package com.syvavex.base.domain.helpers

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.domain.managers.RateManager
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.misc.DataProvider.WinAction
import com.syvavex.base.misc.DataProvider.WinReason
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.Player
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.ui.message.FreeWinMessage
import com.syvavex.base.utils.Sharing
import com.syvavex.base.utils.Sharing.SharingObject
import com.ijsbrandslob.appirater.Appirater
import com.sebbia.utils.Log

import java.util.Locale

/**
 * Shared through instance, so the listener list and the captured DataProvider are the same for
 * every caller.
 */
class GotWinnerHelper {

    /**
     * Listeners are called in registration order. Because this is an ArrayList, a listener
     * registered twice is called twice.
     */
    private val guestTheEndGameListeners = ArrayList<GuestTheEndGameListener>()
    private val context = BaseApplication.instance
    /**
     * These references are read once, when the singleton is built. If the TCP client is null then,
     * dataProvider stays null, every lookup below yields null, and both entry points stop at the
     * missing-table check.
     */
    private val tcpClient: TCPClient? = BaseApplication.instance.connectManager.tcpClient
    private val dataProvider: DataProvider? = tcpClient?.dataProvider

    /**
     * INSTANCE is created on first access to this holder, and the lazy delegate below then keeps
     * returning it.
     */
    private object HOLDER {
        val INSTANCE = GotWinnerHelper()
    }

    companion object {
        val instance: GotWinnerHelper by lazy {
            HOLDER.INSTANCE
        }
    }

    fun registerOnGuestTheEndGameListeners(listener: GuestTheEndGameListener) {
        guestTheEndGameListeners.add(listener)
    }

    fun unregisterOnGuestTheEndGameListeners(listener: GuestTheEndGameListener) {
        guestTheEndGameListeners.remove(listener)
    }

    /**
     * Calls guestTheEndGame on each listener by index. The sequence is lazy, so toList is what
     * actually makes the map run.
     */
    private fun guestTheEndGameMessage() {
        guestTheEndGameListeners.indices
            .asSequence()
            .map {
                guestTheEndGameListeners[it].guestTheEndGame()
            }
            .toList()
    }

    /**
     * Entry point for a result naming one player pid, with raw action and reason codes. Order
     * matters here. setIsFreeWin may add the free-win line to msg before any dialog reads it. The
     * guest check runs before the rate check and every dialog, so from a guest's fifth game on, no
     * result is shown.
     */
    fun gotWin(tid: Int, pid: Int, actionVal: Int, reasonVal: Int) {
        val table = dataProvider?.getTable(tid)
        val player = dataProvider?.getPlayer(pid)
        val currentPlayer = dataProvider?.currentPlayer
        // -1 stands for "no current player", which checkNeedShowRate treats as a reason to skip.
        val myID = currentPlayer?.pid ?: -1
        if (checkMyDataTable(tid, pid, table, player)) return

        val msg = StringBuilder()

        val action = WinAction.fromValue(actionVal)
        val reason = WinReason.fromValue(reasonVal)
        // Example: action LOST with the opponent as player makes imWinner true, while WIN with the
        // opponent makes it false.
        val imWinner = checkImWinner(action, player, currentPlayer)

        appendBuilder(action, actionVal, reason, reasonVal, player, msg)
        var isFreeWin = false

        // Only a seated current player can get the free-win line; for anyone else isFreeWin stays
        // false.
        if (currentPlayer != null && currentPlayer.isPlaying(table)) {
            isFreeWin = setIsFreeWin(imWinner, table, false, msg)
        }

        var sharingObject: SharingObject? = null
        if (imWinner) {
            sharingObject = Sharing.createSharingObject(table?.gameState)
        }
        // The guest check increments a stored counter on every call, so it must run once per
        // result. Returning here skips the rate prompt and all dialogs.
        if (checkIsNeedGuestEndGame()) {
            guestTheEndGameMessage()
            return
        }
        checkNeedShowRate(myID)
        // On a free table (cost 0), a player without a money account gets a separate free-win
        // dialog instead of the normal results or ticket dialogs.
        if (currentPlayer != null && currentPlayer.isPlaying(table) && table?.opt?.cost == 0 && !currentPlayer.isMoneyPlayer) {
            sendMessageIfMoneyPlayerNot(imWinner, table, currentPlayer, sharingObject)
            return
        }

        // isFreeWin is only set when imWinner is true. So the else-branch sees either a free win
        // by the current player, which is a money player on a free table, or a result the current
        // player did not win. In the second case, a LEAVE action shows nothing.
        if (imWinner && !isFreeWin) {
            sendMessageWhenImWinnerAndIsFreeWinNot(msg, sharingObject)
        } else if (action !== WinAction.LEAVE) {
            postMessageWhenWinActionNotLEAVE(msg, isFreeWin, imWinner, sharingObject)
        }

    }

    /**
     * Same flow as gotWin, for results that carry a list of winner ids and a byte action code.
     * imWinner becomes true as soon as any listed player passes checkImWinner; for LOST, that
     * means any listed player other than the current one.
     */
    fun gotWin2(tid: Int, actionVal: Byte, winners: ShortArray, reasonVal: Int) {
        val currentPlayer = dataProvider?.currentPlayer
        val myID = currentPlayer?.pid ?: -1
        val table = dataProvider?.getTable(tid)
        // A single negative, unknown or foreign winner id rejects the whole result.
        if (checkMyDataTable2(tid, table, winners)) return
        val action = WinAction.fromValue(actionVal.toInt())
        val reason = WinReason.fromValue(reasonVal)

        val msg = StringBuilder()

        appendBuilder2(action, actionVal, reason, reasonVal, winners, msg)
        var imWinner = false
        var isFreeWin = false
        for (one in winners) {
            imWinner = checkImWinner(action, dataProvider?.getPlayer(one.toInt()), currentPlayer)
            if (imWinner) break
        }

        if (currentPlayer != null && currentPlayer.isPlaying(table)) {
            isFreeWin = setIsFreeWin(imWinner, table, false, msg)
        }
        // Unlike gotWin, the sharing object here comes from the application's sharing helper class
        // rather than from Sharing.createSharingObject.
        val sharingObject = createSharingObject(imWinner, null, currentPlayer, table)
        if (checkIsNeedGuestEndGame()) {
            guestTheEndGameMessage()
            return
        }
        checkNeedShowRate(myID)
        // Unlike gotWin, the free-table dialog here names every listed winner and also handles a
        // draw.
        if (currentPlayer != null && currentPlayer.isPlaying(table)) {
            if (table?.opt?.cost == 0 && !currentPlayer.isMoneyPlayer) {
                sendMessageIfCostIsNullAndMoneyPlayerNot(winners, action, imWinner, msg, sharingObject)
                return
            }
        }

        if (imWinner && !isFreeWin) {
            sendMessageWhenImWinnerAndIsFreeWinNot(msg, sharingObject)
        } else if (action !== WinAction.LEAVE) {
            sendMessageWhenWinActionLEAVENot(msg, isFreeWin, imWinner, sharingObject)
        }
    }

    /**
     * The isFreeWin parameter is only a starting value, and both callers pass false. The result is
     * therefore true only when the current player won on a table whose cost is 0. That case also
     * appends the free-win line after a blank line and plays the coin sound. Every win by the
     * current player, free or not, is reported to Appirater as a significant event.
     */
    private fun setIsFreeWin(
        imWinner: Boolean,
        table: BaseTable?,
        isFreeWin: Boolean,
        msg: StringBuilder
    ): Boolean {
        var isFreeWin = isFreeWin
        if (imWinner) {
            if (table?.opt?.cost == 0) {
                msg.append('\n').append('\n')
                msg.append(context.getString(R.string.PLAY_FREE_WIN))
                SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL)
                isFreeWin = true
            }
            Appirater(BaseActivity.currentActivity).userDidSignificantEvent(false)
        }
        return isFreeWin
    }

    /**
     * List version of appendBuilder. Unknown codes are logged and skipped, so a result with
     * neither a known action nor a known reason leaves msg empty. For a LEAVE reason, one
     * left-table line is appended per winner id.
     */
    private fun appendBuilder2(
        action: WinAction?,
        actionVal: Byte,
        reason: WinReason?,
        reasonVal: Int,
        winners: ShortArray,
        msg: StringBuilder
    ) {
        if (action == null) Log.w("Unknown win action: $actionVal")
        if (reason == null) Log.w("Unknown win reason: $reasonVal")

        if (action != null) {
            appendWhenWinAction2(action, winners, msg)
        }

        if (reason != null) {
            appendWhenWinReason(reason, msg)
            // For LEAVE, appendWhenWinReason writes only the reason label; the text saying who
            // left comes from these calls.
            if (reason == WinReason.LEAVE) {
                for (one in winners)
                    appendWhenWinReasonLeave(msg, action, dataProvider?.getPlayer(one.toInt()))
            }
        }
    }

    /**
     * Returns true to drop the result. The checks run in order: a negative table id, a table that
     * is missing or is not the current player's table, then a bad winner id. The first failure
     * stops the rest.
     */
    private fun checkMyDataTable2(tid: Int, table: BaseTable?, winners: ShortArray): Boolean {
        if (checkTid(tid)) return true
        if (checkTable2(table, tid)) return true
        if (checkWinner2(winners, tid, table)) return true

        return false
    }

    /**
     * Builds the result text in place: the action line first, then the reason line. A LEAVE reason
     * adds whether the current player or the opponent left.
     */
    private fun appendBuilder(
        action: WinAction?,
        actionVal: Int,
        reason: WinReason?,
        reasonVal: Int,
        player: Player?,
        msg: StringBuilder
    ) {
        if (action == null) Log.w("Unknown win action: $actionVal")
        if (reason == null) Log.w("Unknown win reason: $reasonVal")

        if (action != null) {
            appendWhenWinAction(action, player, msg)
        }

        if (reason != null) {
            appendWhenWinReason(reason, msg)
            if (reason == WinReason.LEAVE) {
                appendWhenWinReasonLeave(msg, action, player)
            }
        }
    }

    /**
     * Returns true to drop the result when an id is negative, the table is missing or is not
     * myTable, or the named player is not on that table. A null player passes this check.
     */
    private fun checkMyDataTable(
        tid: Int,
        pid: Int,
        table: BaseTable?,
        player: Player?
    ): Boolean {

        if (checkTidPid(tid, pid)) return true
        if (checkTable(table, tid, pid)) return true

        if (player != null && !player.isMyTable(table)) {
            Log.w("Error on gotWin: player is not playing on the table: $tid, $pid")
            return true
        }
        return false
    }

    // A win by the current player or a loss by anyone else means the current player won
    private fun checkImWinner(
        action: WinAction?,
        player: Player?,
        currentPlayer: Player?
    ): Boolean {
        // && binds tighter than ||, so this reads as (WIN and the named player is the current one)
        // or (LOST and it is someone else). Players are compared by reference, so getPlayer must
        // return the same object as currentPlayer.
        return action === WinAction.WIN && player === currentPlayer || action === WinAction.LOST && player !== currentPlayer
    }

    private fun checkTidPid(tid: Int, pid: Int) : Boolean {
        if (tid < 0 || pid < 0) {
            Log.w("Error on gotWin: invalid params: $tid, $pid")
            return true
        }
        return false
    }

    /**
     * Returns true for a missing table, which is logged, and for any table other than myTable by
     * reference, which is not logged.
     */
    private fun checkTable(table: BaseTable?, tid: Int, pid: Int): Boolean {
        if (table == null) {
            Log.w("Error on gotWin: table doesn't exist: $tid, $pid")
            return true
        }
        if (table !== dataProvider?.myTable) return true
        return false
    }

    /**
     * Creates the sharing object by instantiating the application's sharingHelperClass through its
     * no-argument constructor. Returns null when the current player did not win. If instantiation
     * throws, the stack trace is printed and the passed sharingObject is returned unchanged; it is
     * null at the only call site.
     */
    private fun createSharingObject(
        imWinner: Boolean,
        sharingObject: SharingObject?,
        currentPlayer: Player?,
        table: BaseTable?
    ): SharingObject? {

        var result: SharingObject? = sharingObject
        if (imWinner) {
            try {
                val sharingHelper =
                    BaseApplication.instance.sharingHelperClass.newInstance()
                if (sharingHelper != null) {
                    result =
                        sharingHelper.createSharingObject(currentPlayer, table?.gameState)
                } else {
                    result = null
                }
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        } else{
            result = null
        }
        return result
    }

    /**
     * Only the table id is checked here; winner ids are checked by checkWinner2.
     */
    private fun checkTid(tid: Int): Boolean {
        if (tid < 0) {
            Log.w("Error on gotWin2: invalid params: $tid")
            return true
        }
        return false
    }

    /**
     * Rejects the result at the first winner id that is negative, unknown to the DataProvider, or
     * seated at another table. An empty array passes.
     */
    private fun checkWinner2(winners: ShortArray, tid: Int, table: BaseTable?): Boolean {
        for (winner in winners) {
            if (winner < 0) {
                Log.w("Error on gotWin2: invalid params winner: $winner")
                return true
            }
            val player = dataProvider?.getPlayer(winner.toInt())
            if (player == null) {
                Log.w("Error on gotWin2: player doesn't exist: $tid, $winner")
                return true
            }
            if (!player.isMyTable(table)) {
                Log.w("Error on gotWin2: player is not playing on the table: $tid, $winner")
                return true
            }
        }
        return false
    }

    /**
     * Same rule as checkTable, with gotWin2 log text and no pid.
     */
    private fun checkTable2(table: BaseTable?, tid: Int): Boolean {
        if (table == null) {
            Log.w("Error on gotWin2: table doesn't exist: $tid")
            return true
        }
        if (table !== dataProvider?.myTable) {
            return true
        }
        return false
    }

    /**
     * Results dialog for gotWin2. A free win adds OK and buy-tickets options, and a winner adds
     * share. A free win implies a win here, so there are either three options or none, and three
     * switches the dialog to its three-button layout.
     */
    private fun sendMessageWhenWinActionLEAVENot(msg: StringBuilder, isFreeWin: Boolean, imWinner: Boolean, sharingObject: SharingObject?) {
        val builder = Messenger.MessageBuilder()
        builder.setTitle(context.getString(R.string.MB_RESULTSOF))
        builder.setMessage(msg.toString())
        if (isFreeWin) {
            builder.addOption(context.getString(R.string.ok), null)
            builder.addOption(context.getString(R.string.buy_tickets)
            )
            { _, _ ->
                sendLog()
                // The current activity is read when the button is tapped, not when the dialog is
                // built. The purchase starts only if an activity exists.
                val activity = BaseActivity.currentActivity
                if (activity != null) {
                    TicketPurchase.getInstance().startBuyTickets(activity, null)
                }
            }
        }

        if (imWinner) {
            builder.addOption(
                context.getString(R.string.share_button_title)
            ) { _, _ -> Sharing.shareGameResults(sharingObject) }
        }
        val message = builder.create()
        if (message.options.size == 3) message.threeButtons = true
        Messenger.getInstance().postMessage(message, false)
    }

    /**
     * Free-table dialog for gotWin. The title names the winner: either the current player, or the
     * other of the table's white and black players, found by comparing pids. In FULL mode a
     * FreeWinMessage with a get-tickets line is posted. Other modes post a plain OK dialog, with
     * share added when the current player won.
     */
    private fun sendMessageIfMoneyPlayerNot(imWinner: Boolean, table: BaseTable?, currentPlayer: Player?, sharingObject: SharingObject?) {
        val msg = StringBuilder()
        val freeWinMsg: String
        if (imWinner) {
            freeWinMsg = String.format(
                "%s%s!",
                context.getString(R.string.you),
                context.getString(R.string.MB_WON)
            )
            msg.append(context.getString(R.string.PLAY_MY_FREE_WIN))
        } else {
            val enemy =
                currentPlayer?.let {
                    when {
                        table?.whitePlayer?.pid == currentPlayer.pid -> {
                            table.blackPlayer
                        }
                        table?.blackPlayer?.pid == currentPlayer.pid -> {
                            table.whitePlayer
                        }
                        else -> null
                    }
                }
            freeWinMsg = String.format(
                "%s%s",
                enemy?.name,
                context.getString(R.string.MB_WON).lowercase(Locale.getDefault())
            )
            msg.append(context.getString(R.string.PLAY_HIS_FREE_WIN))
        }
        if (Mode.getCurrentMode() === Mode.FULL) {
            sendMessageIfCurrentModeIsFULL(sharingObject, freeWinMsg, msg)
        } else {
            sendMessageIfCurrentModeIsNotFULL(freeWinMsg, msg, imWinner, sharingObject)
        }
    }

    /**
     * Same dialog as sendMessageWhenWinActionLEAVENot, used by gotWin.
     */
    private fun postMessageWhenWinActionNotLEAVE(
        msg: StringBuilder,
        isFreeWin: Boolean,
        imWinner: Boolean,
        sharingObject: SharingObject?
    ) {
        val builder = Messenger.MessageBuilder()
        builder.setTitle(context.getString(R.string.MB_RESULTSOF))
        builder.setMessage(msg.toString())
        if (isFreeWin) {
            builder.addOption(context.getString(R.string.ok), null)
            builder.addOption(context.getString(R.string.buy_tickets)
            )
            { _, _ ->
                sendLog()
                val activity = BaseActivity.currentActivity
                if (activity != null) {
                    TicketPurchase.getInstance().startBuyTickets(activity, null)
                }
            }
        }
        if (imWinner) {
            builder.addOption(
                context.getString(R.string.share_button_title)
            ) { _, _ -> Sharing.shareGameResults(sharingObject) }
        }
        val message = builder.create()
        if (message.options.size == 3) message.threeButtons = true
        Messenger.getInstance().postMessage(message, false)
    }

    /**
     * Logs two analytics events for one buy-tickets tap. Nothing is logged when analyticsManager
     * is null.
     */
    private fun sendLog() {
        BaseActivity.analyticsManager?.logEvent("buy_tickets_click")
        BaseActivity.analyticsManager?.logEvent("buy_tickets_win_result_banner")
    }

    /**
     * Appends a new line, the reason label and a space, then the reason text. LEAVE and unknown
     * reasons add no text here; for LEAVE the caller appends who left.
     */
    private fun appendWhenWinReason(reason: WinReason, msg: StringBuilder) {
        msg.append('\n').append(context.getString(R.string.MB_REASON)).append(' ')
        when (reason) {
            WinReason.LEAVE -> {
            }
            WinReason.RESIGN -> {
                msg.append(context.getString(R.string.MB_RESIGN))
            }
            WinReason.CHECK_TIME -> {
                msg.append(context.getString(R.string.MB_TIME))
            }
            WinReason.STALEMATE -> {
                msg.append(context.getString(R.string.MB_DRAW))
            }
            WinReason.CHECK_TIME_DR -> {
                msg.append(context.getString(R.string.MB_TIME)).append(",\n")
                    .append(context.getString(R.string.MB_NO_MATING))
            }
            else -> {
            }
        }
    }

    /**
     * Writes the you string for the current player, or else the player's name, then the lowercased
     * won or lost text and a period. A draw writes only the draw text and a period, and any other
     * action adds nothing.
     */
    private fun appendWhenWinAction(action: WinAction, player: Player?, msg: StringBuilder) {
        when (action) {
            WinAction.WIN -> {
                msg.append(if (player?.pid == dataProvider?.currentPlayerPid) context.getString(R.string.you) else player?.name)
                msg.append(context.getString(R.string.MB_WON).lowercase(Locale.getDefault()))
                    .append('.')
            }
            WinAction.LOST -> {
                msg.append(if (player?.pid == dataProvider?.currentPlayerPid) context.getString(R.string.you) else player?.name)
                msg.append(context.getString(R.string.MB_LOST).lowercase(Locale.getDefault()))
                    .append('.')
            }
            WinAction.DRAW_OK -> msg.append(context.getString(R.string.MB_DRAW))
                .append(
                    '.'
                )
            else -> {
            }
        }
    }

    /**
     * Plain dialog with a title, a message, and one option whose click handler is null.
     */
    private fun createMessageBuilder(
        title: String,
        message: StringBuilder,
        buttonTextRes: Int
    ): Messenger.MessageBuilder {
        val builder = Messenger.MessageBuilder()
        builder.setTitle(title)
        builder.setMessage(message.toString())
        builder.addOption(context.getString(buttonTextRes), null)
        return builder
    }

    /**
     * Appends a blank line and the get-tickets text to the caller's builder before posting, so
     * that builder is changed.
     */
    private fun sendMessageIfCurrentModeIsFULL(
        sharingObject: SharingObject?,
        freeWinMsg: String,
        msg: StringBuilder
    ) {
        msg.append("\n\n")
        msg.append(context.getString(R.string.PLAY_GET_TICKETS))
        Messenger.getInstance().postMessage(FreeWinMessage(freeWinMsg, msg.toString(), sharingObject, null))
    }

    /**
     * Free-table dialog for gotWin2. The title joins the winners with commas and uses the you
     * string for the current player. For example, winners [7, 12], where 12 is the current player,
     * give player 7's name, a comma, then you. On a draw, the full result text becomes the title
     * and the header is the his-free-win text; otherwise the header depends on imWinner.
     */
    private fun sendMessageIfCostIsNullAndMoneyPlayerNot(winners: ShortArray, action: WinAction?, imWinner: Boolean, msg: StringBuilder, sharingObject: SharingObject?) {

        val winnerStringBuilder = StringBuilder()
        val freeWinMsg: String
        val headerMessage = StringBuilder()

        for (i in winners.indices) {

            val win = dataProvider?.getPlayer(winners[i].toInt())

            winnerStringBuilder.append(
                if (win?.pid == dataProvider?.currentPlayerPid)
                    context.getString(R.string.you)
                else
                    win?.name
            )

            winnerStringBuilder.append(',')

        }
        // Same trailing-comma removal: names "A,B," become "A,B". A result without winners has none.
        if (winners.isNotEmpty()) winnerStringBuilder.deleteCharAt(winnerStringBuilder.lastIndexOf(","))

        if (action == WinAction.DRAW_OK) {

            freeWinMsg = String.format("%s", msg)

            headerMessage.append(context.getString(R.string.PLAY_HIS_FREE_WIN))

        } else {

            if (imWinner) {

                freeWinMsg = String.format(
                        "%s%s!",
                        winnerStringBuilder.toString(),
                        context.getString(R.string.MB_WON)
                )
                headerMessage.append(context.getString(R.string.PLAY_MY_FREE_WIN))
            } else {
                freeWinMsg = String.format(
                        "%s%s",
                        winnerStringBuilder.toString(),
                        context.getString(R.string.MB_WON)
                                .lowercase(Locale.getDefault())
                )
                headerMessage.append(context.getString(R.string.PLAY_HIS_FREE_WIN))
            }

        }

        if (Mode.getCurrentMode() === Mode.FULL) {
            sendMessageIfCurrentModeIsFULL(sharingObject, freeWinMsg, headerMessage)
        } else {
            sendMessageIfCurrentModeIsNotFULL(freeWinMsg, headerMessage, imWinner, sharingObject)
        }
    }

    /**
     * Used when the current player won and no free-win line applies. It plays the coin sound and
     * posts a ticket-win message carrying the share object.
     */
    private fun sendMessageWhenImWinnerAndIsFreeWinNot(msg: StringBuilder, sharingObject: SharingObject?) {
        SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL)
        val ticketWinMessage = Messenger.TicketWinMessage(
            context.getString(R.string.MB_RESULTSOF),
            msg.toString(),
            sharingObject
        )
        Messenger.getInstance().postMessage(ticketWinMessage, false)
    }

    // Counts finished guest games; after the fifth one the guest session ends
    private fun checkIsNeedGuestEndGame(): Boolean {
        if (HTTPClient.getInstance().isGuestPlayer) {
            val preference = UserPreference.instance
            // Example: a stored count of 4 becomes 5 here and ends the session. The count keeps
            // growing on later calls, and non-guests never change it.
            val guestGameCount = preference.guestGameCount + 1
            preference.guestGameCount = guestGameCount
            if (guestGameCount >= 5) {
                return true
            }
        }
        return false
    }

    /**
     * Skips when there is no current player. Otherwise it asks RateManager whether to prompt, and
     * flags the prompt with the player's name, or an empty name if the player is not found.
     */
    private fun checkNeedShowRate(myID: Int) {
        if (myID == -1) return
        val rateManager = RateManager.instance
        val myPlayer = dataProvider?.getPlayer(myID)
        val myName = myPlayer?.name?: ""
        if (rateManager.checkNeedShowRate(myPlayer)) {
            rateManager.setIsNeedShowRate(true, myName)
        }
    }

    /**
     * Used outside FULL mode. OK closes the dialog, and share is added only when the current
     * player won.
     */
    private fun sendMessageIfCurrentModeIsNotFULL(freeWinMsg: String, msg: StringBuilder, imWinner: Boolean, sharingObject: SharingObject?) {
        val builder = createMessageBuilder(freeWinMsg, msg, R.string.ok)
        if (imWinner) {
            builder.addOption(
                context.getString(R.string.share_button_title)
            ) { _, _ -> Sharing.shareGameResults(sharingObject) }
        }
        Messenger.getInstance().postMessage(builder.create())
    }

    /**
     * Writes each winner followed by a comma, then deletes the last comma before the won or lost
     * text. For example, ids [3, 5] give player 3's name, a comma, player 5's name, then the won
     * text.
     */
    private fun appendWhenWinAction2(
        action: WinAction,
        winners: ShortArray,
        msg: StringBuilder
    ) {
        when (action) {
            WinAction.WIN -> {
                for (i in winners.indices) {
                    val win = dataProvider?.getPlayer(winners[i].toInt())
                    msg.append(if (win?.pid == dataProvider?.currentPlayerPid) context.getString(R.string.you) else win?.name)
                    msg.append(',')
                }
                msg.deleteCharAt(msg.lastIndexOf(","))
                msg.append(context.getString(R.string.MB_WON).lowercase(Locale.getDefault()))
                        .append('.')
            }
            WinAction.LOST -> {
                for (i in winners.indices) {
                    val win = dataProvider?.getPlayer(winners[i].toInt())
                    msg.append(if (win?.pid == dataProvider?.currentPlayerPid) context.getString(R.string.you) else win?.name)
                    msg.append(',')
                }
                msg.deleteCharAt(msg.lastIndexOf(","))
                msg.append(context.getString(R.string.MB_LOST).lowercase(Locale.getDefault()))
                        .append('.')
            }
            WinAction.DRAW_OK -> msg.append(context.getString(R.string.MB_DRAW))
                    .append('.')
            else -> {
            }
        }
    }

    /**
     * Decides who left from the result. A WIN by someone else, or a LOST by the current player,
     * means the current player left. Every other case, including DRAW_OK and a null action, says
     * the opponent left.
     */
    private fun appendWhenWinReasonLeave(msg: StringBuilder, action: WinAction?, player: Player?) {
        msg.append(
            if (action === WinAction.WIN && player?.pid != dataProvider?.currentPlayer?.pid) context.getString(
                R.string.TABLE_YOU_LEFT
            ) else (if (action === WinAction.LOST && player?.pid == dataProvider?.currentPlayer?.pid) context.getString(
                R.string.TABLE_YOU_LEFT
            ) else context.getString(R.string.TABLE_OPPONENT_LEFT))
        )
    }
}
