/*
 * Turns incoming server packets into calls on the client's data layer and UI. A caller passes a
 * packet type and the stream positioned at its payload to launchReceiver. That method picks one
 * handler, which reads the fields in a fixed order and hands them to DataProvider,
 * GotWinnerHelper, the invite module or TCPClient's dialog and connection methods. Each handler
 * must read exactly the bytes the server wrote, because the same stream then carries the next
 * packet. The only state changed outside the data layer is TCPClient's outgoingMessages list and
 * serverTimeoutTimer, both shared with the client.
 */
package com.syvavex.base.data.network

import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.GotWinnerHelper
import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player
import com.syvavex.base.model.Stat
import com.syvavex.base.model.TableOptions
import com.syvavex.base.utils.SingletonHolderUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sebbia.utils.Log
import java.io.DataInputStream
import java.lang.reflect.InvocationTargetException
import java.util.Timer
import java.util.TimerTask

/**
 * Keeps no packet state of its own between calls; every handler works only from the stream it is
 * given plus the client and provider references.
 */
class Receiver(private val tcpClient: TCPClient) {
    /**
     * Read once when the receiver is built, so every handler talks to that same provider instance.
     */
    private val dataProvider: DataProvider = tcpClient.dataProvider

    /**
     * The constructor reference is the factory handed to SingletonHolderUtils, with the TCPClient
     * as its argument.
     */
    companion object : SingletonHolderUtils<Receiver, TCPClient>(::Receiver)

    /**
     * Only the low 8 bits of type count, taken as a signed byte. For example, 383 (0x17F) becomes
     * 127 and is handled as YouAre, while 255 becomes -1 and is logged as unknown with the
     * original value 383 or 255. The else branch reads nothing from the stream.
     */
    fun launchReceiver(type: Int, distream: DataInputStream) {
        when (type.toByte().toInt()) {
            127 -> onRecieveYouAre(distream)
            1 -> onRecieveError(distream)
            2 -> onRecieveJoin(distream)
            3 -> onRecieveLeave(distream)
            4 -> onRecieveTableOpt(distream)
            5 -> onRecieveTablePlayer(distream)
            6 -> onRecieveMessage(distream)
            11 -> onRecieveTableLeave(distream)
            25 -> onRecieveTableOwn(distream)
            9 -> onRecieveStat(distream)
            15 -> onRecieveWin(distream)
            35 -> onRecieveWin2(distream)
            27 -> onRecieveAlive(distream)
            32 -> onRecieveAvatar(distream)
            22 -> onRecieveProtocolVersion(distream)
            23 -> onRecieveInvite(distream)
            7 -> onRecieveGame(distream)
            8 -> onRecieveMove(distream)
            24 -> onRecieveGameProgress(distream)
            30 -> onRecieveScore(distream)
            28 -> onRecieveCommand(distream)
            31 -> onMoneyRecieved(distream)
            10 -> onRecieveLag(distream)
            29 -> onRecieveDeal(distream)
            21 -> onRecieveFinger(distream)
            26 -> onRecieveSwap(distream)
            34 -> onRecieveStringCommand(distream)
            36 -> onReceiveTimeout(distream)
            else -> Log.w("Recieved unknown packet with type: $type")
        }
    }

    /**
     * Resolves strings through the application instance, so handlers need no Activity context.
     */
    private fun getString(res: Int): String {
        return BaseApplication.getInstance().getString(res)
    }

    /**
     * Only logs; nothing is read from the stream here.
     */
    private fun onRecieveProtocolVersion(istream: DataInputStream) {
        Log.d("Protocol version message recieved")
    }

    /**
     * Payload is an unsigned short player id followed by a 4-byte balance. The HTTP client's
     * balanceDidChange flag is reset before the id and balance are stored.
     */
    private fun onRecieveYouAre(istream: DataInputStream) {
        val pid = istream.readUnsignedShort()
        val money = istream.readInt()
        HTTPClient.getInstance().balanceDidChange = false
        dataProvider.setIAm(pid, money)
    }

    /**
     * Two unsigned bytes, category then number, select a localized text. A description is shown
     * under the "error" title, and the one message case under "Message". Pairs that are not
     * listed, and categories 2 and 5, leave both null, so only the logging and the final
     * progress-dialog call happen. For example, category 0 and number 3 give LOGIN_BADPASS in an
     * error dialog.
     */
    private fun onRecieveError(istream: DataInputStream) {
        var description: String? = null
        // Informational text shown under the "Message" title instead of as an error
        var message: String? = null
        val category = istream.readUnsignedByte()
        val number = istream.readUnsignedByte()
        Log.d("TCPClient.onRecieveError; category = $category ; number = $number")
        FirebaseCrashlytics.getInstance().log("TCPClient.onRecieveError; category = $category ; number = $number")
        when (category) {
            0 -> when (number) {
                // Category 0, number 0 produces no dialog at all.
                0 -> {
                }
                // Number 1 shows nothing and only asks for the progress dialog to close. The same
                // call repeats at the end of the method.
                1 -> {
                    tcpClient.canCloseProgressDialog() // close ProgressDialog anyway
                }
                2 -> description = getString(R.string.LOGIN_TWICE)
                3 -> description = getString(R.string.LOGIN_BADPASS)
                4 -> description = getString(R.string.LOGIN_EXIST)
                // The connection is shut down and the network error reported before the dialog is
                // queued, so the login-failure path runs even though the text is shown afterwards.
                5 -> {
                    FirebaseCrashlytics.getInstance().log("onRecieveError; Incorrect login parameters, please relogin, shutdown connection")
                    description = getString(R.string.LOGIN_NONEXIST)
                    tcpClient.connectionModule.shutdownConnection()
                    tcpClient.hideNotification()
                    tcpClient.serverErrorOccurred(ConnectManager.NetworkError.INCORRECT_LOGIN_PARAMETERS)
                }
                6 -> description = getString(R.string.LOGIN_BANNED)
                7 -> description = getString(R.string.LOGIN_SERVER_FULL)
                8 -> description = getString(R.string.LOGIN_PLEASE)
                9 -> description = getString(R.string.LOGIN_SERVER_DOWN)
                10 -> description = getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS)
                11 -> description = getString(R.string.LOGIN_MONEY)
                12 -> description = getString(R.string.LOGIN_WRONG_PROTOCOL)
                13 -> description = getString(R.string.LOGIN_ENTER_ROOM)
                14 -> description = getString(R.string.LOGIN_RESERVED2)
                15 -> description = getString(R.string.LOGIN_NOT_PASSED)
                16 -> description = getString(R.string.LOGIN_CHECKING)
                17 -> description = getString(R.string.LOGIN_CONNECTED)
                18 -> description = getString(R.string.LOGIN_HOST_NOTFOUND)
                19 -> description = getString(R.string.LOGIN_CHECKING_PASSWORD)
                20 -> description = getString(R.string.LOGIN_RECONNECT)
                21 -> description = getString(R.string.LOGIN_RC_FORCE)
            }
            1 -> when (number) {
                0 -> description = getString(R.string.TABLE_OK)
                1 -> {
                    description = getString(R.string.TABLE_ALREADY_ON)
                    Log.d("TCPClient.onRecieveError = $description")
                }
                // Number 19 is listed out of numeric order, and number 2 has no entry in this
                // category.
                19 -> description = getString(R.string.TABLE_JOINED)
                3 -> description = getString(R.string.TABLE_UNINVITED)
                4 -> description = getString(R.string.TABLE_REOPTION)
                5 -> description = getString(R.string.TABLE_NOT_CREATOR)
                6 -> description = getString(R.string.TABLE_FULL)
                7 -> description = getString(R.string.TABLE_SERVER_FULL)
                // Besides showing TABLE_NOT_PLAYER, this case starts a reconnect through the
                // connection module.
                8 -> {
                    FirebaseCrashlytics.getInstance().log("onRecieveError. Category == 1, number == 8. There was an error while interacting with server.")
                    description = getString(R.string.TABLE_NOT_PLAYER)
                    tcpClient.connectionModule.reconnect()
                }
                9 -> description = getString(R.string.TABLE_NONEXIST)
                10 -> description = getString(R.string.TABLE_NO_INVITEE)
                11 -> description = getString(R.string.TABLE_INVITE_DECL)
                12 -> description = getString(R.string.TABLE_OPPONENT_LEFT)
                13 -> description = getString(R.string.TABLE_ASK_CLOSE)
                14 -> description = getString(R.string.TABLE_WAIT_OPPONENT)
                15 -> description = getString(R.string.TABLE_INVITATION_SENT)
                16 -> description = getString(R.string.TABLE_U_A_INVITED)
                17 -> description = getString(R.string.TABLE_TOO_MANY)
                18 -> description = getString(R.string.TABLE_YOU_LEFT)
                // The only case that fills message instead of description, so it goes through the
                // second block below.
                20 -> message = getString(R.string.TABLE_BANNED)
            }
            3 -> when (number) {
                11 -> description = getString(R.string.PLAY_WAIT_CONFIRM)
                12 -> description = getString(R.string.PLAY_REFUSED)
                0 -> description = getString(R.string.PLAY_OK)
                1 -> description = getString(R.string.PLAY_NO_START)
                2 -> description = getString(R.string.PLAY_NO_TURN)
                3 -> description = getString(R.string.PLAY_ILLEGAL)
                4 -> description = getString(R.string.PLAY_WAIT_START)
                // Category 3, number 13 is deliberately silent.
                13 -> {
                }
                14 -> description = getString(R.string.PLAY_RESERVED1)
                20 -> description = getString(R.string.PLAY_REVIEW)
            }
            4 -> when (number) {
                0 -> description = getString(R.string.COMMAND_OK)
                1 -> description = getString(R.string.COMMAND_UNKNOWN)
                2 -> description = getString(R.string.COMMAND_FORMAT)
                4 -> description = getString(R.string.COMMAND_NO_PLAYER)
            }
            6 -> when (number) {
                0 -> description = getString(R.string.NOT_IMPLEMENTED)
                1 -> description = getString(R.string.TOO_MANY_OFFERS)
                2 -> description = getString(R.string.VARI_TO_ALL_FREQUENT)
                3 -> description = getString(R.string.VARI_PLEASE_WAIT)
                4 -> description = getString(R.string.VARI_INCORRECT_TIME)
                5 -> description = getString(R.string.VARI_HELP_NOT_FOUND)
                6 -> description = getString(R.string.VARI_NOT_VIP)
                7 -> description = ""
                8 -> description = getString(R.string.VARI_SEND_DIRECT)
                9 -> description = getString(R.string.VARI_RC_OPPCONN)
                10 -> description = getString(R.string.VARI_TPM_EXP)
                11 -> description = getString(R.string.VARI_FOR_VIP_ONLY)
                12 -> description = getString(R.string.VARI_1_MINUTE)
            }
            // Tournament errors 1 to 4 ask for the progress dialog to close before the dialog is
            // shown, as well as at the end.
            7 -> when (number) {
                0 -> description = getString(R.string.TOUR_ENTER)
                1 -> {
                    description = getString(R.string.TOUR_CANT_START)
                    tcpClient.canCloseProgressDialog()
                }
                2 -> {
                    description = getString(R.string.TOUR_NO_ACCOUNT)
                    tcpClient.canCloseProgressDialog()
                }
                3 -> {
                    description = getString(R.string.TOUR_CANT_WATCH)
                    tcpClient.canCloseProgressDialog()
                }
                4 -> {
                    description = getString(R.string.TOUR_DIF_OPPONENT)
                    tcpClient.canCloseProgressDialog()
                }
            }
        }
        // Every shown error is also written to the log and to Crashlytics, and is recorded there
        // as a non-fatal exception built from the same text.
        if (description != null) {
            val log = String.format("Tcp client error message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s",
                    category,
                    number,
                    description
            )
            Log.e(log)
            FirebaseCrashlytics.getInstance().log(log)
            FirebaseCrashlytics.getInstance().recordException(Throwable(log))
            tcpClient.showClientMessage(getString(R.string.error), description)
        }
        // Same reporting path as for errors, but the title is the literal "Message" rather than a
        // resource string.
        if (message != null) {
            val log = String.format("Tcp client message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s",
                    category,
                    number,
                    message
            )
            Log.e(log)
            FirebaseCrashlytics.getInstance().log(log)
            FirebaseCrashlytics.getInstance().recordException(Throwable(log))
            tcpClient.showClientMessage("Message", message)
        }
        // Runs for every error packet, including unknown pairs, so a pending progress dialog is
        // always released.
        tcpClient.canCloseProgressDialog()
    }

    /**
     * Payload: unsigned short pid, UTF name, unsigned short current game id, int rating, two
     * booleans, then an unsigned short avatar flag. When the current game id is 9, one more seat
     * byte follows.
     */
    private fun onRecieveJoin(istream: DataInputStream) {
        val pid = istream.readUnsignedShort()
        val name = istream.readUTF()
        val curgameid = istream.readUnsignedShort()
        val rating = istream.readInt()
        val adult = istream.readBoolean()
        val online = istream.readBoolean()
        val avatar_flag = istream.readUnsignedShort()
        val player: Player
        // The extra seat byte exists only for game id 9. Reading it in any other game, or skipping
        // it in that one, would leave the stream misaligned for the next packet.
        if (Game.getInstance().gameId == 9) {
            // Read unsigned and then narrowed, so a wire value of 200 is stored as the byte -56.
            val seat = istream.readUnsignedByte().toByte()
            player = Player(pid, name, curgameid, rating, adult, online, avatar_flag, seat)
        } else {
            player = Player(pid, name, curgameid, rating, adult, online, avatar_flag)
        }
        dataProvider.joinPlayer(player)
    }

    /**
     * Unlike the join packet, the player id here is a single unsigned byte (0–255), and it comes
     * after a signed short leave type.
     */
    private fun onRecieveLeave(istream: DataInputStream) {
        val leaveType = istream.readShort()
        val playerId = istream.readUnsignedByte()
        dataProvider.leavePlayer(leaveType.toInt(), playerId)
        Log.d("TCPClient.onRecieveLeave; leavePlayer")
    }

    /**
     * Layout: short player id, unsigned byte format, unsigned short length, then that many image
     * bytes.
     */
    private fun onRecieveAvatar(istream: DataInputStream) {
        val playerId = istream.readShort()
        val format = istream.readUnsignedByte()

        // The length is 0–65535. readFully blocks until all bytes arrive or throws EOFException,
        // and a length of 0 yields an empty array.
        val length = istream.readUnsignedShort()
        val avatar = ByteArray(length)
        istream.readFully(avatar, 0, length)
        dataProvider.updatePlayerAvatar(playerId.toInt(), format, avatar)
    }

    /**
     * The rest of the payload is parsed by the application's TableOptions subclass, which needs a
     * public constructor taking a DataInputStream. If one of the caught reflection errors occurs,
     * options stays null and joinTable is still called with null.
     */
    private fun onRecieveTableOpt(istream: DataInputStream) {
        val tableId = istream.readShort()
        var options: TableOptions? = null
        try {
            val constructor = BaseApplication.getInstance().getTableOptionsClass().getConstructor(DataInputStream::class.java)
            if (null != constructor) {
                options = constructor.newInstance(istream) as TableOptions
            }
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        dataProvider.joinTable(tableId.toInt(), options)
        Log.d("TCPClient.onRecieveTableOpt; joinTable")
    }

    /**
     * Order on the wire: table short, seat unsigned byte, player short.
     */
    private fun onRecieveTablePlayer(istream: DataInputStream) {
        val tableId = istream.readShort()
        val seatId = istream.readUnsignedByte()
        val playerId = istream.readShort()
        // The lambda is passed to the provider, which decides when the progress dialog may close.
        dataProvider.tablePlayerJoined(tableId.toInt(), playerId.toInt(), seatId) { tcpClient.canCloseProgressDialog() }
    }

    /**
     * The leave type comes last here, whereas the player-leave packet puts it first.
     */
    private fun onRecieveTableLeave(istream: DataInputStream) {
        val tableId = istream.readShort()
        val seatId = istream.readUnsignedByte()
        val leaveType = istream.readShort()
        dataProvider.tablePlayerLeft(tableId.toInt(), leaveType.toInt(), seatId, false)
    }

    /**
     * The new owner id is read as an unsigned short (0–65535).
     */
    private fun onRecieveTableOwn(istream: DataInputStream) {
        val tableId = istream.readShort()
        val pid = istream.readUnsignedShort()
        dataProvider.tableOwnerChanged(tableId.toInt(), pid)
    }

    /**
     * Resolves who a chat line was addressed to. The server does not send a recipient, so -1 is
     * passed unless this is the echo of our own message. For example, if "Hi" was sent to pid 42
     * and "hi" comes back from our own pid, the first pending entry with that text is removed and
     * 42 is used.
     */
    private fun onRecieveMessage(istream: DataInputStream) {
        var reciever_pid = -1
        val type = istream.readByte()
        val sender_pid = istream.readShort().toInt()
        val tableId = istream.readShort().toInt()
        val string = istream.readUTF()
        val color = istream.readUTF()
        Log.d("Message: $string color: $color type: $type")
        // With no current player, or no pid, nothing is matched and the recipient stays -1.
        if (dataProvider.currentPlayer != null) {
            val pid = dataProvider.currentPlayer?.pid
            if (pid != null) {
                if (sender_pid == pid) {
                    var messageToRemove: OutgoingMessage? = null
                    // Only the first case-insensitive text match is taken, so two pending copies
                    // of the same text are cleared one per echo.
                    for (message in tcpClient.outgoingMessages) {
                        if (message.text.equals(string, ignoreCase = true)) {
                            messageToRemove = message
                            break
                        }
                    }
                    if (messageToRemove != null) {
                        reciever_pid = messageToRemove.recieverPid
                        tcpClient.outgoingMessages.remove(messageToRemove)
                    }
                }
            }
        }
        dataProvider.gotChatMessage(type, sender_pid, reciever_pid, tableId, string, color)
    }

    private fun onRecieveStat(istream: DataInputStream) {
        val playerId = istream.readShort()
        // Stat reads its own fields straight from the stream, so its constructor decides how many
        // bytes this packet consumes.
        val stat = Stat(istream)
        dataProvider.updatePlayerStat(playerId.toInt(), stat)
    }

    /**
     * The mode byte precedes the player id on the wire.
     */
    private fun onRecieveAlive(istream: DataInputStream) {
        val mode = istream.readByte()
        val pid = istream.readShort()
        dataProvider.gotAliveMode(pid.toInt(), mode)
    }

    /**
     * The unsigned type byte is mapped to an InviteType through fromVal.
     */
    private fun onRecieveInvite(istream: DataInputStream) {
        val type = istream.readUnsignedByte()
        val pid = istream.readShort()
        dataProvider.inviteModule.gotInvite(pid.toInt(), InviteType.fromVal(type))
    }

    /**
     * Wire order is type, winner, loser, adult flag, but gotWin takes the loser first and the
     * winner second.
     */
    private fun onRecieveWin(istream: DataInputStream) {
        val winType = istream.readByte()
        val winPlayer = istream.readShort()
        val looser = istream.readShort()
        val adult = istream.readShort()
        GotWinnerHelper.instance.gotWin(looser.toInt(), winPlayer.toInt(), winType.toInt(), adult.toInt())
    }

    /**
     * An unsigned count byte (0–255) comes before the loser ids. With a count of 2, four bytes of
     * losers are read before the winner id.
     */
    private fun onRecieveWin2(istream: DataInputStream) {
        val winType = istream.readByte()
        val num_losers = istream.readUnsignedByte()
        val losers = ShortArray(num_losers)
        for (i in 0 until num_losers) {
            losers[i] = istream.readShort()
        }
        val winPlayer = istream.readShort()
        val adult = istream.readShort()
        // Losers are passed as the raw ShortArray, and the win type stays a Byte.
        GotWinnerHelper.instance.gotWin2(winPlayer.toInt(), winType, losers, adult.toInt())
    }

    /**
     * The game blob length is one unsigned byte, so at most 255 bytes follow.
     */
    private fun onRecieveGame(istream: DataInputStream) {
        val tableId = istream.readShort()
        val playerId = istream.readShort()
        val seat_no = istream.readShort()
        val len = istream.readUnsignedByte()
        val bgame = ByteArray(len)
        istream.readFully(bgame, 0, len)
        dataProvider.gotGame(tableId.toInt(), playerId.toInt(), seat_no.toInt(), bgame)
    }

    /**
     * Two wire formats are chosen by the application-wide isExtendedMoveCommand flag. Both start
     * with table, seat and move number. The plain form ends with length-prefixed bytes and the
     * extended form ends with a UTF string.
     */
    private fun onRecieveMove(istream: DataInputStream) {
        if (!BaseApplication.getInstance().isExtendedMoveCommand) {
            val tableId = istream.readShort()
            val seatId = istream.readShort()
            val number = istream.readInt()
            val len = istream.readUnsignedShort()
            val buffer = ByteArray(len)
            istream.readFully(buffer)
            dataProvider.gotMove(tableId.toInt(), seatId.toInt(), number, buffer)
        } else {
            // In the extended form, tableId and number are read only to advance the stream; just
            // the seat and the string reach the provider.
            val tableId = istream.readShort()
            val seatID = istream.readShort()
            val number = istream.readInt()
            val movementString = istream.readUTF()
            dataProvider.gotMove(seatID.toInt(), movementString)
        }
    }

    /**
     * Layout: seat byte, pid short, state byte, an unsigned count byte, that many 4-byte ints,
     * then a UTF string.
     */
    private fun onRecieveGameProgress(istream: DataInputStream) {
        val seat_no = istream.readByte()
        val pid = istream.readShort()
        val state = istream.readByte()
        val num_nums = istream.readUnsignedByte()
        val nums = IntArray(num_nums)
        for (i in 0 until num_nums) {
            nums[i] = istream.readInt()
        }
        val string = istream.readUTF()
        dataProvider.gotGameProgress(seat_no, pid.toInt(), state, nums, string!!)
    }

    /**
     * The provider takes moreInfo before userName, the reverse of their order on the wire.
     */
    private fun onRecieveFinger(iStream: DataInputStream) {
        val playerId = iStream.readShort()
        val userName = iStream.readUTF()
        val moreInfo = iStream.readUTF()
        dataProvider.goFingerPlayer(playerId.toInt(), moreInfo, userName)
    }

    /**
     * The elapsed time is an 8-byte long read after the seat.
     */
    private fun onRecieveLag(istream: DataInputStream) {
        val lagmode = istream.readByte()
        val idTable = istream.readShort()
        val idSeat = istream.readShort()
        val eltime = istream.readLong()
        dataProvider.gotLagMode(lagmode.toInt(), idTable.toInt(), idSeat.toInt(), eltime)
    }

    /**
     * Each score is a signed short widened to Int, so a wire value of 0xFFFF arrives as -1.
     */
    private fun onRecieveScore(istream: DataInputStream) {
        val tableId = istream.readShort()
        val seatId = istream.readShort()
        val score_num = istream.readUnsignedByte()
        val score = IntArray(score_num)
        for (i in 0 until score_num) {
            score[i] = istream.readShort().toInt()
        }
        dataProvider.gotScore(tableId.toInt(), seatId.toInt(), score)
    }

    /**
     * The dealt cards arrive as one UTF string, with no count field.
     */
    private fun onRecieveDeal(istream: DataInputStream) {
        val tableId = istream.readShort()
        val seatId = istream.readShort()
        val cardString = istream.readUTF()
        dataProvider.gotDeal(tableId.toInt(), seatId.toInt(), cardString)
    }

    /**
     * Any pending delay timer is cancelled and the delay flag cleared first. If the server sends a
     * positive timeout, a report is then scheduled for timeout + 3000 ms later. For example, 5000
     * leads to gotNetDelay(tid, true) after 8000 ms on the Timer's background thread. A value of
     * zero or less only clears.
     */
    private fun onReceiveTimeout(istream: DataInputStream) {
        val tid = istream.readShort()
        var timeout = istream.readInt()
        if (null != tcpClient.serverTimeoutTimer) {
            tcpClient.serverTimeoutTimer?.cancel()
            tcpClient.serverTimeoutTimer = null
        }
        dataProvider.gotNetDelay(tid.toInt(), false)
        if (timeout > 0) {
            timeout += 3000
            tcpClient.serverTimeoutTimer = Timer()
            tcpClient.serverTimeoutTimer?.let {
                    it.scheduleAtFixedRate(object : TimerTask() {
                        // The task cancels its own timer, so despite the fixed-rate schedule it
                        // reports the delay only once, and clears the field if a newer timer
                        // has not taken it.
                        override fun run() {
                            it.cancel()
                            if (tcpClient.serverTimeoutTimer === it) tcpClient.serverTimeoutTimer = null
                            dataProvider.gotNetDelay(tid.toInt(), true)
                        }
                    }, timeout.toLong(), timeout.toLong())
            }
        }
    }

    /**
     * Fixed 9-byte payload: command byte, table short, player short, int parameter.
     */
    private fun onRecieveCommand(istream: DataInputStream) {
        val command = istream.readByte()
        val tableId = istream.readShort()
        val playerId = istream.readShort()
        val parameter = istream.readInt()
        dataProvider.gotCommand(command.toInt(), tableId.toInt(), playerId.toInt(), parameter)
    }

    /**
     * A command byte followed by one UTF parameter string.
     */
    private fun onRecieveStringCommand(istream: DataInputStream) {
        val command = istream.readByte()
        val parameterString = istream.readUTF()
        dataProvider.gotStringCommand(command.toInt(), parameterString!!)
    }

    /**
     * Wire order is id short, 4-byte float amount, kind short, but gotMoney takes the amount
     * first.
     */
    private fun onMoneyRecieved(istream: DataInputStream) {
        val id = istream.readShort()
        val money = istream.readFloat()
        val kind = istream.readShort()
        dataProvider.gotMoney(money, id.toInt(), kind.toInt())
    }

    /**
     * An unsigned seat count precedes the player ids, which are full 4-byte ints here rather than
     * the shorts used in other packets.
     */
    private fun onRecieveSwap(istream: DataInputStream) {
        val tableId = istream.readShort()
        val seatsNum = istream.readUnsignedByte()
        val pids = IntArray(seatsNum)
        for (i in 0 until seatsNum) {
            pids[i] = istream.readInt()
        }
        dataProvider.gotPlayersSwap(tableId.toInt(), pids)
    }
}
