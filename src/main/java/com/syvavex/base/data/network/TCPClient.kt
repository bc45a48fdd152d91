/*
 * Holds the client's connection state (host, port, user, session, socket thread) and shares this
 * instance with a connection module, a message helper and a data provider. When a connection is
 * ready, it sends login and identification, then starts a ping timer and a 500 ms read timer on
 * the main-looper handler. The read timer keeps posting READ messages to the live socket thread.
 * Server issues and UI events go out to the registered listener lists. Activity visibility
 * callbacks arm or cancel a delayed idle disconnect, and that disconnect postpones itself while
 * the current player is in a running game.
 */
package com.syvavex.base.data.network

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.game.model.NotificationService
import com.syvavex.base.listeners.OnServerIssuesListener
import com.syvavex.base.listeners.TCPClientActionProvider
import com.syvavex.base.listeners.TCPClientEventListener
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Tournament
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sebbia.utils.Log
import java.net.Socket
import java.util.LinkedList
import java.util.Timer

/**
 * TCP client main class, holds all data s.a.: my player, current table and tournament
 * Supposed to hold/receive updates from the server and save it
 * Also supposed to send data to the server: dice' movements, chat messages, alive packets
 * Main loop is processed by the UI thread
 */
class TCPClient() : BaseActivity.OnCurrentActivityChangedListener {

    init {
        // Registering in init means every instance gets activity appear and disappear callbacks
        // from construction on, which drives the idle-disconnect scheduling below.
        BaseActivity.addOnCurrentActivityChangedListener(this)
    }

    /**
     * All timers and delayed runnables in this class post to this handler, so their run methods
     * execute on the main thread.
     */
    val mainLoopHandler = Handler(Looper.getMainLooper())

    /**
     * onConnectionReady replaces this with a started timer, and resetTimers sets it to null; this
     * initial instance is never started in this class.
     */
    var pingTimer: PingTimer? = PingTimer(this)

    /**
     * The helper and the connection module receive this instance during property initialization,
     * before later properties such as dataProvider and the listener lists are assigned.
     */
    val messageHelper: SendMessageHelper = SendMessageHelper.getInstance(this)
    var connectionModule: TCPClientConnectionModule = TCPClientConnectionModule(this)

    val hexArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For example, byte -1 masks to
     * 255; 255 ushr 4 = 15 gives 'F' and 255 and 15 = 15 gives 'F', so the result is "FF".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // Masking with 0xFF turns the signed byte into 0..255, so v ushr 4 and v and 0x0F both
            // stay within 0..15 and index hexArray in range.
            val v = bytes[i].toInt() and 0xFF
            hexChars[i * 2] = hexArray[v ushr 4]
            hexChars[i * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * listeners
     */
    val onServerIssuesListeners: MutableList<OnServerIssuesListener> = ArrayList()

    /**
     * holds the game data
     */
    val dataProvider: DataProvider = DataProvider(this, object : TCPClientActionProvider {
        // The data provider sends its outgoing requests through this object, and each call is
        // forwarded unchanged to messageHelper.
        override fun sendInvite(owner: Int, tid: Int, decline: InviteType) {
            messageHelper.sendInvite(owner, tid, decline)
        }

        override fun sendAlive(mode: Byte) {
            messageHelper.sendAlive(mode)
        }

        override fun sendLagMode(lagRes: LagMode, pid: Int, tid: Int, time: Long) {
            messageHelper.sendLagMode(lagRes, pid, tid, time)
        }

        override fun sendJoinTable(tableId: Int, invited: SendMessageHelper.JoinMode) {
            messageHelper.sendJoinTable(tableId, invited)
        }
    })
    var socketThread: SocketThread? = null
    var socket: Socket? = null
    var sessionHost: String? = null
    var sessionPort = 0
    var usr: String? = null
    var session: String? = null
    /**
     * Returns the thread only if it exists and isAlive. Copying the property into a local keeps
     * the null check and the isAlive read on the same object even if the field is reassigned in
     * between.
     */
    fun getSocketThreadIfAlive(): SocketThread? {
        val socketThread = socketThread
        return if (socketThread != null) {
            if (socketThread.isAlive) socketThread else null
        } else null
    }
    var lastReceivedPacketTimestamp = 0L
    var serverTimeoutTimer: Timer? = null
    var lastLagCheckTimestamp = 0L
    /**
     * Sliding window of the three most recent shutdown times, oldest at index 0; a 0 means that
     * slot has not been filled yet.
     */
    val shutdowns = longArrayOf(0, 0, 0)
    /**
     * Shifts the window one place toward index 0 and stores the current time in the last slot,
     * dropping the oldest entry.
     */
    fun addShutdown() {
        val timeNow = System.currentTimeMillis()
        shutdowns[0] = shutdowns[1]
        shutdowns[1] = shutdowns[2]
        shutdowns[2] = timeNow
    }

    /**
     * True only when all three recorded shutdowns fall within the last 30 seconds. For example,
     * shutdowns at now-5s, now-12s and now-40s give false because the 40 s one is older. A slot
     * still at 0 is always far older than 30 s, so fewer than three shutdowns never blocks a
     * reconnect.
     */
    fun cannotReconnect(): Boolean {
        val timeNow = System.currentTimeMillis()
        for (i in 0..2) {
            if (timeNow - shutdowns[i] > 30000) {// >30 secs
                return false
            }
        }
        return true
    }

    /**
     * listeners
     */
    fun registerOnErrorListener(onServerErrorlistener: OnServerIssuesListener) {
        onServerIssuesListeners.add(onServerErrorlistener)
    }

    fun unregisterOnErrorListener(onServerErrorlistener: OnServerIssuesListener?) {
        onServerIssuesListeners.remove(onServerErrorlistener)
    }

    /**
     * Forwards the error, which may be null, to each registered issue listener in registration
     * order.
     */
    fun serverErrorOccurred(error: ConnectManager.NetworkError?) {
        val listenersCount = onServerIssuesListeners.size
        for (i in 0 until listenersCount) {
            onServerIssuesListeners[i].onErrorOccurred(error)
        }
    }

    fun showClientMessage(title: String?, error: String?) {
        val listenersCount = onServerIssuesListeners.size
        for (i in 0 until listenersCount) {
            onServerIssuesListeners[i].showClientMessage(title, error)
        }
    }

    fun serverConnectionLost() {
        FirebaseCrashlytics.getInstance().log("TCP Client serverConnectionLost")
        val listenersCount = onServerIssuesListeners.size
        for (i in 0 until listenersCount) {
            onServerIssuesListeners[i].onConnectionLost()
        }
    }

    /**
     * Clears the host, port and tournament before shutting the connection down. usr and session
     * are left untouched, so isSessionActive can still be true afterwards.
     */
    fun logout() {
        FirebaseCrashlytics.getInstance().log("An attempt at a logout")
        sessionHost = null
        this.sessionPort = 0
        dataProvider.tournament = null
        connectionModule.shutdownConnection()
    }

    /**
     * Steps run in a fixed order: listeners are notified, the locale is sent if needed, login uses
     * the stored usr and session, then identification is sent. Only after that are fresh PingTimer
     * and ReadTimer instances created and started.
     */
    fun onConnectionReady() {
        val onServerErrorListenersCount = onServerIssuesListeners.size
        for (i in 0 until onServerErrorListenersCount) {
            onServerIssuesListeners[i].onConnectionEstablished()
        }
        if (BaseApplication.instance.isNeedSendLocaleToSerever) {
            messageHelper.sendLocale()
        }
        messageHelper.sendLogin(usr, session)
        messageHelper.sendIdentification()
        pingTimer = PingTimer(this).also { it.start(mainLoopHandler) }
        readTimer = ReadTimer().also { it.start(mainLoopHandler) }
    }

    fun setHost(host: String?, port: Int) {
        sessionHost = host
        sessionPort = port
    }

    /**
     * Reports only whether a socket thread object is set, not whether it is alive;
     * getSocketThreadIfAlive makes that check.
     */
    fun isConnected(): Boolean {
        return socketThread != null
    }

    /**
     * Sets the tournament and forces a reconnect
     */
    fun connectToTournament(tournament: Tournament?) {
        dataProvider.tournament = tournament
        connectionModule.forceReconnect()
    }

    fun leaveTournamentRoom() {
        dataProvider.tournament = null
        connectionModule.forceReconnect()
    }

    var readTimer: ReadTimer? = null

    /**
     * Stops and clears each timer that exists and skips any that is already null, so calling it
     * twice is harmless.
     */
    fun resetTimers() {
        if (pingTimer != null) {
            pingTimer!!.stop()
            pingTimer = null
        }
        if (readTimer != null) {
            readTimer!!.stop()
            readTimer = null
        }
    }

    /**
     * 300000 ms is five minutes in the background before disconnectRunnable first runs.
     */
    val IDLE_TIMEOUT_MS = 300000

    /**
     * Sends a quit message and resets the game state; the socket thread and timers are not touched
     * here.
     */
    fun disconnect() {
        messageHelper.sendQuit()
        dataProvider.resetState()
    }

    /**
     * @return true if both the user and the session are set
     */
    val isSessionActive: Boolean
        get() = usr != null && session != null

    /**
     * sends the dice after a delay
     */
    inner class SendDiceRunnable : Runnable {
        var pid = 0
        var tid = 0
        override fun run() {
            sendDice(pid, tid, 0)
        }
    }

    var delayedDice: SendDiceRunnable? = null
    /**
     * A positive delay schedules one SendDiceRunnable, which later calls sendDice with delay 0.
     * Any pending runnable is removed first, so only the latest request goes out. For example,
     * sendDice(1, 2, 300) followed by sendDice(1, 3, 0) cancels the first and sends tid 3 at once.
     */
    fun sendDice(pid: Int, tid: Int, afterDelayMS: Int) {
        // cancel a pending delayed send before sending again
        if (delayedDice != null) {
            mainLoopHandler.removeCallbacks(delayedDice!!)
        }
        if (afterDelayMS > 0) {
            delayedDice = SendDiceRunnable().also {
                it.pid = pid
                it.tid = tid
            }
            mainLoopHandler.postDelayed(delayedDice!!, afterDelayMS.toLong())
        } else {
            messageHelper.sendDice(pid, tid)
        }
    }

    val tcpClientEventListener: MutableList<TCPClientEventListener> = ArrayList()
    fun registerOnEventListener(eventListener: TCPClientEventListener) {
        tcpClientEventListener.add(eventListener)
    }

    fun unregisterOnEventListener(eventListener: TCPClientEventListener?) {
        tcpClientEventListener.remove(eventListener)
    }

    fun canCloseProgressDialog() {
        val tcpClientEventListenerCount = tcpClientEventListener.size
        for (i in 0 until tcpClientEventListenerCount) {
            tcpClientEventListener[i].canCloseProgressDialog()
        }
    }

    val outgoingMessages: LinkedList<OutgoingMessage> = LinkedList()

    fun addOutgoingMessages(mode: Int, text: String?) {
        // With no current player the pid falls back to 0, and a null text is stored as an empty
        // string.
        val pid = dataProvider.currentPlayer?.pid ?: 0
        outgoingMessages.add(OutgoingMessage(pid, mode, text ?: ""))
    }

    inner class ReadTimer : Runnable {
        private var handler: Handler? = null
        private var running = false
        /**
         * The first run is scheduled INTERVAL_MS after start, not immediately.
         */
        fun start(handler: Handler) {
            running = true
            this.handler = handler
            handler.postDelayed(this, INTERVAL_MS.toLong())
        }

        /**
         * Does nothing unless running. Removing the callbacks cancels a pending run, and clearing
         * running stops a run already underway from rescheduling itself.
         */
        fun stop() {
            if (running) {
                running = false
                handler?.removeCallbacks(this)
                handler = null
            }
        }

        /**
         * Every INTERVAL_MS (500 ms) this posts READ to the socket thread's handler, only
         * while the thread is alive. Exceptions are caught so the loop keeps rescheduling until
         * stop() clears running.
         */
        override fun run() {
            try {
                if (getSocketThreadIfAlive() != null) {
                    if (socketThread?.loopHandler != null) {
                        // Message.obtain targets the socket thread's loop handler with what set to
                        // READ.
                        val message = Message.obtain(socketThread?.loopHandler, SocketThread.READ)
                        socketThread?.loopHandler?.sendMessage(message)
                    }
                }
            } catch (ex: Exception) { // recover here
                if (Log.LOG_ENABLED) {
                    Log.e("Skipping read loop run")
                    ex.printStackTrace()
                }
            }
            if (running) {
                handler?.postDelayed(this, INTERVAL_MS.toLong())
            }
        }
    }

    /**
     * Coming back to the foreground cancels any pending idle disconnect.
     */
    override fun onActivityDidAppear(currentActivity: AppCompatActivity) {
        mainLoopHandler.removeCallbacks(disconnectRunnable)
    }

    /**
     * Removing first leaves at most one pending disconnect, and each disappearance restarts the
     * full IDLE_TIMEOUT_MS countdown.
     */
    override fun onActivityDidDisappear() {
        mainLoopHandler.removeCallbacks(disconnectRunnable)
        mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS.toLong())
    }

    val disconnectRunnable: Runnable = object : Runnable {
        override fun run() {
            // do not disconnect if a game is in progress, check again later
            val myTable = dataProvider.myTable
            val p = dataProvider.currentPlayer
            // Postpones only when there is a table and a player, the player is playing at that
            // table, and its game is in progress; in any other case the client disconnects.
            if (myTable != null && p != null && p.isPlaying(myTable) && myTable.gameState.isGameInProgress) {
                // Rechecks every 30 seconds, so the disconnect happens on the first run after the
                // game ends.
                mainLoopHandler.postDelayed(this, 30000)
                return
            }
            Log.i("Application was in background for " + IDLE_TIMEOUT_MS / 1000 + " seconds, disconnecting tcp...")
            disconnect()
        }
    }

    fun hideNotification() {
        val intent = Intent(
            BaseApplication.instance,
            NotificationService::class.java
        ) // Build the intent for the service
        BaseApplication.instance.stopService(intent)
    }

    /**
     * Passes the new interval on only when a ping timer exists; otherwise the value is dropped.
     */
    fun setPingInterval(newPingInterval: Long) {
        if (pingTimer != null) {
            pingTimer!!.setPingInterval(newPingInterval)
        }
    }

    companion object {
        /**
         * Period of ReadTimer, used both for the first delay and for each reschedule.
         */
        private const val INTERVAL_MS = 500 // 500ms

    }

}
