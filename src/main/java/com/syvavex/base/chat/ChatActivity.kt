/*
 * Drives a chat screen that shows a sortable player table beside a message list, bound to either
 * the lobby-wide data provider or one table's chat, chosen from the launching intent. onCreate
 * resolves that ChatDataSource first and closes the screen if none exists; only then is the layout
 * built. While resumed, a Runnable on a Handler re-reads the data source every second and rebuilds
 * each adapter only when its version counter has moved. Tapping a player row makes that player the
 * target of the send and invite buttons. Companion-level counters throttle sends and invites
 * across every instance of the screen.
 */
package com.syvavex.base.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.databinding.ChatLayoutBinding
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.game.BuyTicketsBanner
import com.syvavex.base.mainhall.old.PlayerTableHeader
import com.syvavex.base.mainhall.old.PlayerTableRow
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.ChatDataSource
import com.syvavex.base.model.ChatLineModel
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player
import com.syvavex.base.utils.SortedTable
import java.util.ArrayList
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

class ChatActivity : BaseActivity(), BaseTable.OnTableChangedListener {
    private lateinit var dataSource: ChatDataSource
    private var tableId = 0
    /**
     * Captured once in the init block at construction; later code mostly reads
     * connectManager.tcpClient again instead of this value.
     */
    private val client: TCPClient?

    lateinit var mainTable: SortedTable<Player>
    var adapter: ChatPlayerAdapter? = null
    var mAdapter: ChatMessageAdapter? = null
    private var playersOnly = false
    private var showInviteButton = false
    var list: MutableList<Player>? = null
    var messageList: List<ChatLineModel>? = null
    private val tracker = PressingTracker()
    private var _binding: ChatLayoutBinding? = null
    /**
     * Throws if read before inflation in onCreate or after onDestroy clears the backing field.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSendMessageHelper()
        // The data source must resolve before any view work, because the title, list refresh and
        // table listener all dereference it.
        if (!setDataSource()) finish() else {
            playersOnly = if (intent != null) intent.getBooleanExtra(INTENT_EXTRA_PLAYERS_ONLY, false) else false
            showInviteButton = if (intent != null) intent.getBooleanExtra(INTENT_EXTRA_ALLOW_INVITES_BUTTON, false) else false
            _binding = ChatLayoutBinding.inflate(layoutInflater)
            setContentView(binding.root)
            initControls()
            setOnClickListener()
            binding.titleView.text = dataSource.chatTitle
            // Players-only mode hides the message pane and input row and widens the player table
            // from weight 50 to 100, so it fills the row alone.
            if (playersOnly) {
                binding.delimeter.visibility = View.GONE
                binding.messagesListContainer.visibility = View.GONE
                binding.inputRow.visibility = View.GONE
                val tableParams = (mainTable.layoutParams as LinearLayout.LayoutParams)
                tableParams.weight = 100f
                mainTable.requestLayout()
            }
        }
    }

    private fun setSendMessageHelper() {
        if (client != null) {
            // The helper is only obtained when a client existed at construction; sendMessage and
            // invite rely on it being set.
            sendMessageHelper = SendMessageHelper.getInstance(connectManager.tcpClient!!)
        }
    }

    private fun setOnClickListener() {
        binding.messageListView.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
            try {
                // Only message rows are ChatLineRow; a failed cast, a missing group or a number
                // too large for Int lands in the empty catch, so the tap is ignored.
                val msg = (view as ChatLineRow).chatLine.text
                val pat = Pattern.compile("Please join table <(\\d+)>")
                val matcher = pat.matcher(msg)
                if (matcher.find()) {
                    // The number in the text is one higher than the table id, e.g. "Please join
                    // table <5>" yields 4.
                    val tableId = matcher.group(1).toInt() - 1
                    val inviteResponsePossible = connectManager.tcpClient?.dataProvider?.inviteModule?.acceptInvite(this, tableId, false)
                            ?: false
                    // Closes the chat only when the invite module reports that the invite could be
                    // answered; a missing client counts as false.
                    if (inviteResponsePossible) finish()
                }
            } catch (ex: Exception) {
            }
        }
        binding.inviteButton.setOnClickListener {
            // With no player selected, the invite goes to everyone and pid 0 is only a
            // placeholder.
            if (selectedPlayer == null) {
                invite(true, 0)
            } else {
                val target = selectedPlayer!!.pid
                invite(false, target)
            }
        }
    }

    private fun setDataSource(): Boolean {
        tableId = if (intent != null) intent.getIntExtra(INTENT_EXTRA_TABLE_ID, -1) else -1
        // -1 means no table: the provider itself must be a ChatDataSource (lobby chat); otherwise
        // the table with that id is looked up and cast, and a missing table returns false so
        // onCreate finishes.
        if (tableId == -1) dataSource = client?.dataProvider as? ChatDataSource ?: return false else {
            val dataSource = client?.dataProvider?.getTable(tableId)
            if (dataSource == null) return false else this.dataSource = dataSource as ChatDataSource
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        refreshLists.run()
        // Only a table-bound source is a BaseTable, so the listener is attached just then and
        // detached under the same condition in onPause.
        if (tableId != -1) (dataSource as BaseTable).addOnTableChangedListener(this)
        refreshInviteButtonVisibility()
        // Posted so the selection runs after the list has laid out its rows, scrolling to the
        // newest message.
        binding.messageListView.post { binding.messageListView.setSelection(mAdapter?.count ?: -1) }
        if (tableId != -1) SoundEngine.getInstance().setGameTableVisible(true)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshLists)
        if (tableId != -1) (dataSource as BaseTable).removeOnTableChangedListener(this)
        if (tableId != -1) SoundEngine.getInstance().setGameTableVisible(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    private fun refreshInviteButtonVisibility() {
        if (!showInviteButton) binding.inviteButton.visibility = View.GONE else {
            val table = connectManager.tcpClient?.dataProvider?.myTable
            // The button shows only when invites are allowed, the user sits at a table and that
            // table still has non-playing seats.
            if (table == null) binding.inviteButton.visibility = View.GONE else binding.inviteButton.visibility = if (table.isAllPlaying) View.GONE else View.VISIBLE
        }
    }

    private fun invite(inviteEveryone: Boolean, pid: Int) {
        // At most 3 invites in a burst, at least half a second apart; the burst resets after 5 seconds
        if (System.currentTimeMillis() / 1000.0 - inviteLastUse > .5) {
            // Times are seconds as doubles. Calls at 10.0, 10.6 and 11.2 send and raise the count
            // to 3; at 11.8 the count is not below 3, so nothing is sent and the timestamp stays
            // at 11.2, which blocks invites until a call more than 5 s later, at 16.2+, resets the
            // count.
            if (System.currentTimeMillis() / 1000.0 - inviteLastUse > 5) inviteUseCount = 0
            if (inviteUseCount++ < 3) {
                inviteLastUse = System.currentTimeMillis() / 1000.0
                // pid -2 addresses the invite to all players.
                if (inviteEveryone) sendMessageHelper.sendInvite(-2, tableId, InviteType.ALL) else sendMessageHelper.sendInvite(pid, tableId, InviteType.IND)
                connectManager.tcpClient?.dataProvider?.showMessage("> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), tableId, 0)
                // In players-only mode the message list is hidden, so a toast confirms the send
                // instead.
                if (playersOnly) Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun initControls() {
        list = ArrayList()
        messageList = ArrayList()
        binding.addSmileyButton.text = "\u263a"
        val view = LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, binding.rootElement, false)
        // The inflated root of sorted_table_layout must be a SortedTable, or this cast throws.
        mainTable = view as SortedTable<Player>
        val layoutParams = mainTable.layoutParams as LinearLayout.LayoutParams
        layoutParams.weight = 50f
        // Zero width with weight 50 splits the row's width by weight with the message container.
        layoutParams.width = 0
        mainTable.initView(mainTable)
        mainTable.layoutParams = layoutParams
        mainTable.isFocusableInTouchMode = true
        mainTable.listView.itemsCanFocus = true
        adapter = ChatPlayerAdapter(this, list!!)
        mAdapter = ChatMessageAdapter(this, messageList!!)
        // Index 0 places the player table before the existing children of the root layout.
        binding.rootElement.addView(mainTable, 0)
        mainTable.setAdapter(adapter)
        val header = LayoutInflater.from(this).inflate(R.layout.chat_players_table_header, null) as PlayerTableHeader
        mainTable.setHeader(header)
        mainTable.addView(header.binding.getRoot(), 0)
        mainTable.listView.onItemClickListener = itemListener
        // Normal transcript mode scrolls to new rows only when the list is already at its bottom.
        binding.messageListView.transcriptMode = ListView.TRANSCRIPT_MODE_NORMAL
        binding.messageListView.isStackFromBottom = false
        binding.messageListView.setAdapter(mAdapter)
    }

    private fun updatePressingTrackerRules() {
        val myPlayer = connectManager.tcpClient?.dataProvider?.currentPlayer
        if (myPlayer != null) {
            // Runs before every lobby broadcast; the staff check comes second, so staff rules
            // override the non-money rule, and when neither applies the tracker keeps its previous
            // parameters.
            if (!myPlayer.isMoneyPlayer) tracker.setParams(2, 50000)
            if (myPlayer.isAdmin || myPlayer.isTD || myPlayer.isTester) tracker.setParams(2, 10000, false)
        }
    }

    fun sendMessage(v: View?) {
        val tournamentRoom = connectManager.tcpClient?.dataProvider?.tournament != null
        // Outside tournaments at most 3 messages in a burst, at least half a second apart
        if (System.currentTimeMillis() / 1000.0 - sendMessageLastUse > .5) {
            if (System.currentTimeMillis() / 1000.0 - sendMessageLastUse > 5) sendMessageUseCount = 0
            // In a tournament room the short-circuit skips the counter entirely, leaving only the
            // half-second gap.
            if (tournamentRoom || sendMessageUseCount++ < 3) {
                sendMessageLastUse = System.currentTimeMillis() / 1000.0
                val tableId = dataSource.chatTableId
                // This return comes after the timestamp update, so an empty send still uses one
                // slot of the burst.
                if (binding.messageText.text != null && binding.messageText.text.length == 0) return
                var text = binding.messageText.text.toString()
                binding.messageText.setText("")
                // Each smiley's displayed text is swapped for its coded form before sending, and
                // the length cap applies to the coded text.
                for (smiley in Smiley.values()) {
                    val displayedString = smiley.getDisplayedString()
                    val codedString = smiley.getCodedString()
                    text = text.replace(displayedString, codedString)
                }
                if (text.length > MAX_CHAT_STR_LEN) {
                    text = text.substring(0, MAX_CHAT_STR_LEN)
                }
                // A lone "/" is not a command and falls through as normal text.
                if (text.startsWith("/") && text.length > 1) {
                    // These three commands are dropped locally; any other slash text goes to the
                    // server as a COMMAND message.
                    when (text) {
                        "/err", "/dbg", "/ver" -> { /* not sent to the server */ }
                        else -> sendMessageHelper.sendMessage(tableId, text, DataProvider.MessageType.COMMAND.value)
                    }
                } else {
                    // A selected player turns the message into a private one addressed by that
                    // player's pid.
                    if (selectedPlayer != null) {
                        val myPlayer = connectManager.tcpClient?.dataProvider?.currentPlayer
                        // Messaging oneself is dropped silently, after the input box has already
                        // been cleared.
                        if (selectedPlayer === myPlayer) {
                            return
                        }
                        if (!possibleTo(selectedPlayer?.pid ?: 0)) {
                            val messageBuilder = Messenger.MessageBuilder()
                            messageBuilder.setTitle(getString(R.string.MB_WARNING))
                            messageBuilder.setMessage(getString(R.string.VARI_FOR_VIP_ONLY))
                            messageBuilder.addOption(getString(R.string.ok), null)
                            Messenger.getInstance().postMessage(messageBuilder.create())
                            return
                        }
                        sendMessageHelper.sendMessage(tableId, text, selectedPlayer?.pid ?: 0)
                    } else if (dataSource.chatTableId < 0) {
                        updatePressingTrackerRules()
                        if (tournamentRoom || tracker.pressedOk()) {
                            sendMessageHelper.sendMessage(tableId, text, DataProvider.MessageType.ALL.value)
                        } else {
                            val myPlayer = connectManager.tcpClient?.dataProvider?.currentPlayer
                            // Money players blocked by the tracker get a warning; anyone else is
                            // shown the ticket banner.
                            if (myPlayer != null && myPlayer.isMoneyPlayer) {
                                val messageBuilder = Messenger.MessageBuilder()
                                messageBuilder.setTitle(getString(R.string.MB_WARNING))
                                val message = (getString(if (myPlayer.isMoneyPlayer) R.string.VARI_TO_ALL_FREQUENT else R.string.VARI_NOT_VIP)
                                        + getString(R.string.VARI_SEND_DIRECT))
                                messageBuilder.setMessage(message)
                                Messenger.getInstance().postMessage(messageBuilder.create())
                            } else {
                                BuyTicketsBanner.show(this)
                            }
                        }
                    } else {
                        // Any other chat goes to the current table as a TABLE message.
                        sendMessageHelper.sendMessage(tableId, text, DataProvider.MessageType.TABLE.value)
                    }
                }
            }
        }
    }

    /**
     * Returns true unless the user is a non-money player and the target is a money player who is
     * neither playing at the user's table nor idle; an unknown pid returns true.
     */
    private fun possibleTo(pid: Int): Boolean {
        val tcpClient = connectManager.tcpClient
        val dataProvider = tcpClient?.dataProvider
        val myPlayer = dataProvider?.currentPlayer
        val nonMoneyPlayer = tcpClient != null && dataProvider != null && myPlayer != null && !myPlayer.isMoneyPlayer
        var isPossible = true
        // A non-money player may only message a money player who is playing at the same table or idle
        if (nonMoneyPlayer) {
            val targetPlayer = connectManager.tcpClient?.dataProvider?.getPlayer(pid)
            isPossible = targetPlayer == null || (!targetPlayer.isMoneyPlayer
                    || targetPlayer.isPlaying(connectManager.tcpClient?.dataProvider?.currentPlayer?.table)
                    || targetPlayer.isIdle())
        }
        return isPossible
    }

    override fun onPlayersChanged() {
        refreshInviteButtonVisibility()
        // A players-only screen closes on any roster change at the table.
        if (playersOnly) finish()
    }

    override fun onPlayersSwap() {}
    override fun onOptionsChanged() {}
    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    fun addSmiley(v: View?) {
        val messageBuilder = Messenger.ChatObjectSelectionMessage { obj: ChatObject ->
            val start = max(binding.messageText.selectionStart, 0)
            val end = max(binding.messageText.selectionEnd, 0)
            // min and max order the range, so a backward selection is replaced the same way as a
            // forward one.
            binding.messageText.text?.replace(min(start, end), max(start, end), obj.getDisplayedString(),
                    0, obj.getDisplayedString().length)
        }
        Messenger.getInstance().postMessage(messageBuilder)
    }

    private val itemListener = AdapterView.OnItemClickListener { _, view, _, _ ->
        if (selectedRow != null) selectedRow!!.setBackgroundColor(NORMAL_COLOR)
        selectedRow = view
        // The first list entry is null (added in refreshLists), so tapping it clears the selection
        // and switches the buttons back to "everyone".
        selectedPlayer = (selectedRow as PlayerTableRow).item
        if (selectedRow != null) selectedRow!!.setBackgroundColor(SELECTED_COLOR)
        if (selectedPlayer != null) {
            binding.sendMessageButton.text = getResources().getString(R.string.send) + " " + selectedPlayer?.name
            binding.inviteButton.text = getResources().getString(R.string.MB_INVITE) + " " + selectedPlayer?.name
            // Inviting yourself is blocked by disabling the button when your own player is
            // selected.
            binding.inviteButton.setEnabled(selectedPlayer !== connectManager.tcpClient?.dataProvider?.currentPlayer)
        } else {
            binding.sendMessageButton.text = getResources().getString(R.string.send) + " " + getResources().getString(R.string.char_everyone)
            binding.inviteButton.text = getResources().getString(R.string.MB_INVITE) + " " + getResources().getString(R.string.char_everyone)
            binding.inviteButton.setEnabled(true)
        }
        // Redrawing lets getView move the highlight and the more-info icon onto the rows it
        // creates.
        if (adapter != null) adapter!!.notifyDataSetChanged()
    }

    inner class ChatPlayerAdapter(context: Context, objects: MutableList<Player>) : ArrayAdapter<Player>(context, R.layout.chat_players_table_row, objects) {
        /**
         * A fresh row is built on every call, ignoring convertView; when the selected player is
         * drawn, selectedRow is repointed to the new view so the highlight survives list rebuilds.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = PlayerTableRow(context, null)
            val player = getItem(position)
            row.initView()
            row.setItem(player)
            if (player === selectedPlayer) {
                selectedRow = row
                row.setBackgroundColor(SELECTED_COLOR)
                if (player != null) {
                    row.getMoreInfoIcon().visibility = View.VISIBLE
                    row.getMoreInfoIcon().setOnClickListener { startChatPlayerInfoActivity(player) }
                }
            } else row.setBackgroundColor(NORMAL_COLOR)
            return row
        }

        private fun startChatPlayerInfoActivity(player: Player) {
            val intent = Intent(this@ChatActivity, ChatPlayerInfoActivity::class.java)
            intent.putExtra(ChatPlayerInfoActivity.EXTRA_PLAYER, player.pid)
            // The info screen offers an invite button only when this chat was opened in
            // players-only mode.
            if (playersOnly) intent.putExtra(ChatPlayerInfoActivity.EXTRA_SHOW_INVITE_BUTTON, true)
            startActivity(intent)
        }
    }

    /**
     * Created during construction, so it posts to the looper of the constructing thread, normally
     * the main thread.
     */
    val handler = Handler()
    /**
     * Starting at -1 forces the first refresh to fill both adapters.
     */
    var playersVersion = -1
    var messageVersion = -1

    // Refreshes the player and message lists when the data source changes, once a second
    val refreshLists: Runnable = object : Runnable {
        override fun run() {
            if (playersVersion != dataSource.playersListVersion) {
                adapter?.clear()
                // The null entry stands for "everyone" and is rebuilt each time so it stays in the
                // list.
                adapter?.add(null)
                for (player in dataSource.playersList!!) {
                    // Bot players are left out of the list.
                    if (!player.isBotPlayer()) adapter?.add(player)
                }
                playersVersion = dataSource.playersListVersion
                if ((mainTable.getComparator()) != null) adapter?.sort(mainTable.getComparator())
            }
            if (messageVersion != dataSource.messagesListVersion) {
                mAdapter?.clear()
                for (m in dataSource.messages) {
                    mAdapter?.add(m)
                }
                messageVersion = dataSource.messagesListVersion
            }
            // The runnable re-posts itself; onResume starts the chain by calling run directly and
            // onPause removes the pending post to stop it.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Unlike the player adapter, this adapter reuses convertView, so setChatLine must overwrite
     * every field a recycled row shows.
     */
    class ChatMessageAdapter(context: Context, objects: List<ChatLineModel>) : ArrayAdapter<ChatLineModel>(context, R.layout.chat_line_layout, objects) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var line: ChatLineRow
            if (convertView != null) {
                line = convertView as ChatLineRow
            } else {
                line = LayoutInflater.from(context).inflate(R.layout.chat_line_layout, null) as ChatLineRow
            }
            line.setChatLine(getItem(position))
            return line
        }
    }

    /**
     * Shared by itemListener and ChatPlayerAdapter: the listener sets the selection and the
     * adapter re-binds selectedRow whenever it draws the selected player.
     */
    private var selectedRow: View? = null
    private var selectedPlayer: Player? = null
    private lateinit var sendMessageHelper: SendMessageHelper

    companion object {
        /**
         * Kept in the companion object, so the throttles outlive a single screen and apply to
         * every instance while the process lives.
         */
        private var sendMessageUseCount = 0
        private var sendMessageLastUse = 0.0
        private var inviteUseCount = 0
        private var inviteLastUse = 0.0
        const val INTENT_EXTRA_TABLE_ID = "intent_extra_table_id"
        const val INTENT_EXTRA_PLAYERS_ONLY = "intent_extra_players_only"
        const val INTENT_EXTRA_ALLOW_INVITES_BUTTON = "intent_extra_allow_invites_button"
        const val MAX_CHAT_STR_LEN = 1000
        /**
         * Android color ints are ARGB; NORMAL_COLOR has alpha 0, so unselected rows get a fully
         * transparent background.
         */
        const val SELECTED_COLOR = 0xF018B6DE.toInt()
        const val NORMAL_COLOR = 0xFFFFFF
    }

    init {
        client = connectManager.tcpClient
    }
}
