/*
 * Checks the chat screen with one app player connected through StandIns and other players acting
 * through RoomClient. The app side is driven by typing and clicking in ChatActivity and read back
 * from its message list. Each RoomClient sends packets by code and waits for packets of a given
 * code. Lines are checked in the lobby and at a table, along with private lines, smileys and
 * phrases, invitations, player info and muting. setUp zeroes the chat's two use counters.
 */
package com.syvavex.base.chat

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.mainhall.old.PlayerTableRow
import com.syvavex.ginrummy.model.GinrummyTableOptions
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Read through the connect manager each time, so every read sees the current TCP client.
     */
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @Before
    fun setUp() {
        // The chat's flood limit counts across screens; each test starts with a fresh count
        for (name in listOf("sendMessageUseCount", "inviteUseCount")) {
            // The counters are static fields, which is why setInt gets a null receiver.
            ChatActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(null, 0)
        }
    }

    @After
    fun tearDown() = StandIns.resetApp()

    /**
     * With no intent the chat opens as the lobby chat the tests use. A table id extra opens that
     * table's chat.
     */
    private fun openChat(intent: Intent? = null): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()

    /** Types and sends a line; the chat takes a line only half a second after the last. */
    private fun ChatActivity.say(text: String) {
        // Sleeping 600 ms before each line keeps a margin over the half-second gap.
        Thread.sleep(600)
        findViewById<EditText>(R.id.messageText)!!.setText(text)
        findViewById<View>(R.id.sendMessageButton)!!.performClick()
    }

    private fun ChatActivity.lines(): List<String> {
        // Idling the main looper for a second first lets lines already received reach the list.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val list = findViewById<ListView>(R.id.messageListView)!!
        // Each row is built through the adapter and read as a TextView's text.
        return (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
    }

    /** Picks a player in the players table; null picks "everyone". */
    private fun ChatActivity.select(name: String?) {
        val table = mainTable.listView
        // The row is searched again on each try because the player may not be listed yet. A null
        // name matches a row whose player or name is null.
        fun position() = (0 until table.adapter.count).firstOrNull { (table.adapter.getItem(it) as com.syvavex.base.model.Player?)?.name == name }
        awaitMain { position() != null }
        val position = position()!!
        table.performItemClick(table.adapter.getView(position, null, table), position, 0)
    }

    /**
     * Sends code 1 with the mode, the table id and the text. The lobby lines in these tests use
     * table id -1.
     */
    private fun RoomClient.say(mode: Int, tid: Int, text: String) = send(1) { writeShort(mode); writeShort(tid); writeUTF(text) }

    /** The next line of that kind (any kind for null) from someone else. */
    private fun RoomClient.heard(kind: Int?): String = await(6) { (it.readByte().toInt() == kind || kind == null) && it.readShort().toInt() != pid }.data.run {
        // The first code 6 packet whose leading byte matches the kind and whose sender short
        // differs from this client's pid is taken. Its data is read as a byte, two shorts and the
        // text, and the text is returned.
        readByte(); readShort(); readShort(); readUTF()
    }

    @Test
    fun lobbyAndTableChatCarryBothPlayersLines() {
        StandIns.connectApp("Abe")
        RoomClient("Bea").use { bea ->
            val lobby = openChat()
            bea.say(-2, -1, "hi all")
            // A line from bea appears in the lobby list, starting with the sender's name and
            // ending with the text.
            awaitMain { lobby.lines().any { it.startsWith("Bea") && it.endsWith("hi all") } }
            lobby.say("hello Bea")
            assertEquals("hello Bea", bea.heard(-2))

            // Sends code 3 with -1 and default options. The lobby then lists exactly one table.
            bea.send(3) { writeShort(-1); GinrummyTableOptions().writeToStream(this) }
            awaitMain { dataProvider.getTables().size == 1 }
            val tid = dataProvider.getTables().single().tid
            // The app joins that table to play before the table chat is opened with its id.
            dataProvider.joinTable(lobby, tid, JoinMode.PLAY, false, null)
            awaitMain { dataProvider.myTable != null }
            val tableChat = openChat(Intent().putExtra(ChatActivity.INTENT_EXTRA_TABLE_ID, tid))
            tableChat.say("good luck")
            // The table line reaches bea under another kind than the lobby line did.
            assertEquals("good luck", bea.heard(-3))
            bea.say(-3, tid, "you too")
            awaitMain { tableChat.lines().any { it.startsWith("Bea") && it.endsWith("you too") } }
        }
    }

    @Test
    fun privateLineReachesOnlyTheChosenPlayerAndShowsAsPrivate() {
        StandIns.connectApp("Cal")
        RoomClient("Dot").use { dot ->
            RoomClient("Eli").use { eli ->
                val lobby = openChat()
                // Waits until the app knows eli, so both other players are present when the
                // private line is sent.
                awaitMain { dataProvider.getPlayer(eli.pid) != null }
                lobby.select("Dot")
                lobby.say("just you")
                assertEquals("just you", dot.heard(-4))
                // The sender's own list shows the line with the private marker.
                awaitMain { lobby.lines().any { it.contains(lobby.getString(R.string.chat_private)) && it.endsWith("just you") } }
                lobby.select(null)
                lobby.say("to all")
                // heard(null) returns the first line eli gets from another sender, of any kind.
                // Receiving "to all" therefore also shows that the private line never reached eli.
                assertEquals("to all", eli.heard(null))
            }
        }
    }

    @Test
    fun smileyAndQuickPhraseGoIntoTheMessage() {
        StandIns.connectApp("Fin")
        RoomClient("Gil").use { gil ->
            val lobby = openChat()
            lobby.findViewById<View>(R.id.addSmileyButton)!!.performClick()
            // The first button of the first smiley row is pressed. A second press of
            // addSmileyButton reopens the dialog for its phrase block.
            val picker = ShadowAlertDialog.getLatestAlertDialog()
            val smileys = picker.findViewById<android.view.ViewGroup>(R.id.smileysBlock)!!
            ((smileys.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as Button).performClick()
            lobby.findViewById<View>(R.id.addSmileyButton)!!.performClick()
            val phrases = ShadowAlertDialog.getLatestAlertDialog().findViewById<android.view.ViewGroup>(R.id.phrasesBlock)!!
            (phrases.getChildAt(0) as Button).performClick()
            val text = lobby.findViewById<EditText>(R.id.messageText)!!.text.toString()
            // The field holds both the smiley and the phrase in their displayed forms.
            assertTrue(text.contains(Smiley.SMILE.getDisplayedString()) && text.contains(QuickPhrase.HELLO.getDisplayedString()))
            // This send skips say, so the gap is kept here by hand.
            Thread.sleep(600)
            lobby.findViewById<View>(R.id.sendMessageButton)!!.performClick()
            val heard = gil.heard(-2)
            // The room receives the smiley in its coded form, while the phrase arrives as
            // displayed.
            assertTrue(heard.contains(Smiley.SMILE.getCodedString()) && heard.contains(QuickPhrase.HELLO.getDisplayedString()))
        }
    }

    @Test
    fun inviteFromThePlayersListAndJoinFromTheInvitationLine() {
        StandIns.connectApp("Hub")
        RoomClient("Ida").use { ida ->
            ida.send(3) { writeShort(-1); GinrummyTableOptions().writeToStream(this) }
            awaitMain { dataProvider.getTables().size == 1 }
            val tid = dataProvider.getTables().single().tid
            // ida sends code 12 naming the app's pid and the table id, and the lobby then shows an
            // invitation line.
            ida.send(12) { writeByte(1); writeShort(dataProvider.currentPlayerPid); writeShort(tid) }
            val lobby = openChat()
            // The line numbers the table one above its tid, so tid 0 shows as <1>.
            awaitMain { lobby.lines().any { it.contains("Please join table <${tid + 1}>") } }
            val list = lobby.findViewById<ListView>(R.id.messageListView)!!
            val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as com.syvavex.base.model.ChatLineModel).text!!.contains("Please join") }
            // Clicking the invitation line joins the table and closes the chat.
            list.performItemClick(list.adapter.getView(position, null, list), position, 0)
            awaitMain { dataProvider.myTable?.tid == tid }
            assertTrue(lobby.isFinishing)

            // Leaving, then sending a new table with -1 as its id, puts the app at a table with a
            // different tid.
            dataProvider.leaveTable(lobby, false)
            com.syvavex.base.domain.helpers.SendMessageHelper.getInstance(BaseApplication.instance.connectManager.tcpClient!!)
                .sendTable(-1, GinrummyTableOptions())
            awaitMain { dataProvider.myTable?.let { it.tid != tid } == true }
            RoomClient("Jay").use { jay ->
                val players = openChat(Intent().putExtra(ChatActivity.INTENT_EXTRA_TABLE_ID, dataProvider.myTable!!.tid)
                    .putExtra(ChatActivity.INTENT_EXTRA_PLAYERS_ONLY, true).putExtra(ChatActivity.INTENT_EXTRA_ALLOW_INVITES_BUTTON, true))
                // With the players-only and invites extras set, the invite button is visible.
                assertEquals(View.VISIBLE, players.findViewById<View>(R.id.inviteButton)!!.visibility)
                players.findViewById<View>(R.id.inviteButton)!!.performClick()
                // jay receives a code 23 packet, and the short after its first unsigned byte is
                // the app's pid.
                assertEquals(dataProvider.currentPlayerPid, jay.await(23).data.run { readUnsignedByte(); readShort().toInt() })
            }
        }
    }

    @Test
    fun playerInfoShowsTheTappedPlayer() {
        StandIns.connectApp("Kai")
        RoomClient("Lea").use { lea ->
            val lobby = openChat()
            lobby.select("Lea")
            val row = lobby.mainTable.listView.adapter.let { adapter ->
                val position = (0 until adapter.count).first { (adapter.getItem(it) as com.syvavex.base.model.Player?)?.name == "Lea" }
                adapter.getView(position, null, lobby.mainTable.listView) as PlayerTableRow
            }
            // The row's info icon starts ChatPlayerInfoActivity, which is built from the started
            // intent.
            row.getMoreInfoIcon().performClick()
            val info = Robolectric.buildActivity(ChatPlayerInfoActivity::class.java, shadowOf(lobby).nextStartedActivity).setup().get()
            assertEquals("Lea", info.findViewById<TextView>(R.id.name)!!.text.toString())
            // The started intent carries the player's pid under EXTRA_PLAYER.
            assertEquals(lea.pid, info.intent.getIntExtra(ChatPlayerInfoActivity.EXTRA_PLAYER, -1))
        }
    }

    @Test
    fun emptyLinesAreNotSentAndMutedPlayersAreNotShown() {
        StandIns.connectApp("Mia")
        RoomClient("Nat").use { nat ->
            val lobby = openChat()
            // The empty line and the /mute command are typed, and the command mutes nat in the
            // app's model.
            lobby.say("")
            lobby.say("/mute Nat")
            awaitMain { dataProvider.getPlayer(nat.pid)?.isMuted == true }
            nat.say(-2, -1, "can you hear me")
            lobby.say("still here")
            // The first line of this kind that nat gets from the app is "still here", so neither
            // the empty line nor the command went out as such a line.
            assertEquals("still here", nat.heard(-2))
            // nat's line was sent before the reply came back, and lines() idles a second first, so
            // a shown line would already be listed.
            assertFalse(lobby.lines().any { it.endsWith("can you hear me") })
        }
    }
}
