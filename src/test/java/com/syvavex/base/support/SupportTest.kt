/*
 * Drives the app's help, forum, table-chat preference, rating prompt and message queue through
 * Robolectric, building each activity with its controller and acting on its views. Tests that need
 * the server sign in or connect through StandIns and play the other side with RoomClient, whose
 * send writes one message to the server. awaitMain then waits for the app to catch up on the main
 * thread. Shared BaseApplication state is left for tearDown to reset, so no test may rely on
 * another having run first.
 */
package com.syvavex.base.support

import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.forum.ui.topicList.TopicListActivity
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.mainhall.setting.PreferencesActivity
import com.syvavex.base.ui.dialogs.RatingDialog
import com.syvavex.ginrummy.model.GinrummyTableOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain
import standin.StandIns.latestMessage

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * Looked up again on each read, so it follows whichever client the current test connected; the
     * !! throws when no TCP client exists, so it is read here only after StandIns.connectApp.
     */
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @After
    fun tearDown() = StandIns.resetApp()

    @Test
    fun helpOpensTheLocalPageAndItsLinksOpenTheirScreens() {
        val app = BaseApplication.instance
        // The help flag on an intent for app.helpActivityClass is what makes the screen load its
        // bundled help page, as the next check shows.
        val intent = android.content.Intent(app, app.helpActivityClass).putExtra(WebViewActivity.INTENT_PARAM_USE_HELP_URL, true)
        val help = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = help.findViewById<WebView>(R.id.webview)!!
        assertEquals("file:///android_asset/help/en/help.html", shadowOf(web).lastLoadedUrl)
        // Reads the bundled page itself, so the link tested below is one the page really carries.
        assertTrue(app.assets.open("help/en/help.html").bufferedReader().readText().contains("contact_us.html"))

        // The WebViewClient is called directly, as when a link is tapped: contact_us.html must
        // start ContactUsActivity, while rules.html starts no activity and nextStartedActivity
        // stays null.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "file:///android_asset/help/en/contact_us.html")
        assertEquals(ContactUsActivity::class.java.name, shadowOf(help).nextStartedActivity.component?.className)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "file:///android_asset/help/en/rules.html")
        assertEquals(null, shadowOf(help).nextStartedActivity)

        // An address handed in from outside is opened only when it is a web page
        for ((url, loaded) in listOf("https://www.games.example/news.html" to true, "file:///data/data/app/shared_prefs/login.xml" to false)) {
            val page = Robolectric.buildActivity(WebViewActivity::class.java, android.content.Intent(app, WebViewActivity::class.java)
                .putExtra(WebViewActivity.INTENT_PARAM_EXTERNAL_URL, url)).setup().get()
            // lastLoadedUrl stays null when loadUrl was never called, so null here means the file:
            // path into shared preferences was refused while the https page was loaded.
            assertEquals(if (loaded) url else null, shadowOf(page.findViewById<WebView>(R.id.webview)!!).lastLoadedUrl)
        }
    }

    @Test
    fun forumListsTopicsOpensOneAndTakesReplies() {
        StandIns.signIn("Ora")
        val forum = Robolectric.buildActivity(TopicListActivity::class.java).setup().get()
        val list = forum.findViewById<ListView>(R.id.list)!!
        // Row texts of the list, empty while it has no adapter; a topic row starts with its
        // subject and then the author in brackets, a post row reads author: text.
        fun items() = (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() }

        forum.findViewById<EditText>(R.id.message)!!.setText("")
        forum.findViewById<View>(R.id.postButton)!!.performClick()
        // An empty message is refused on the spot: the message field gets forum_empty_post as its
        // error.
        assertEquals(forum.getString(R.string.forum_empty_post), forum.findViewById<EditText>(R.id.message)!!.error)

        forum.findViewById<EditText>(R.id.subject)!!.setText("Best opening")
        forum.findViewById<EditText>(R.id.message)!!.setText("Keep low cards?")
        forum.findViewById<View>(R.id.postButton)!!.performClick()
        // The new topic comes back from the server, so the test waits for it instead of checking
        // at once.
        awaitMain { items().any { it.startsWith("Best opening (Ora") } }

        // Tapping the topic switches the same list to its posts, so items() now returns only the
        // opening post.
        list.performItemClick(null, items().indexOfFirst { it.startsWith("Best opening") }, 0)
        awaitMain { items() == listOf("Ora: Keep low cards?") }
        forum.findViewById<EditText>(R.id.message)!!.setText("Yes, early on.")
        forum.findViewById<View>(R.id.postButton)!!.performClick()
        // The reply is listed after the opening post, in posting order.
        awaitMain { items() == listOf("Ora: Keep low cards?", "Ora: Yes, early on.") }
    }

    @Test
    fun hiddenTableChatPreferenceKeepsTableLinesOut() {
        // The hall is built before connecting, as joinTable below takes it as its activity.
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup().get()
        StandIns.connectApp("Pat")
        RoomClient("Quy").use { quy ->
            quy.send(3) { writeShort(-1); GinrummyTableOptions().writeToStream(this) }
            awaitMain { dataProvider.getTables().size == 1 }
            val table = dataProvider.getTables().single()
            // Seated at Quy's table, the app would receive lines sent to that table's tid.
            dataProvider.joinTable(hall, table.tid, JoinMode.PLAY, false, null)
            awaitMain { dataProvider.myTable != null }

            val preferences = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
            preferences.findViewById<CheckBox>(R.string.pref_disallow_chat)!!.performClick()
            // Both lines come from Quy after the preference is switched: the first carries the
            // table's tid, the second -1.
            quy.send(1) { writeShort(-3); writeShort(table.tid); writeUTF("hidden line") }
            quy.send(1) { writeShort(-2); writeShort(-1); writeUTF("lobby line") }
            // The lobby line is sent after the table line, so once it has arrived the table line
            // has had its turn; only then is its absence from the table's messages checked.
            awaitMain { dataProvider.getMessages().any { it.text!!.endsWith("lobby line") } }
            assertFalse(table.getMessages().any { it.text!!.endsWith("hidden line") })
        }
    }

    @Test
    fun ratingDialogComesAfterFiveWonGamesAndIsAskedOnce() {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup().get()
        StandIns.connectApp("Rex")
        RoomClient("Sam").use { sam ->
            sam.send(3) { writeShort(-1); GinrummyTableOptions().writeToStream(this) }
            awaitMain { dataProvider.getTables().size == 1 }
            val tid = dataProvider.getTables().single().tid
            dataProvider.joinTable(hall, tid, JoinMode.PLAY, false, null)
            awaitMain { dataProvider.myTable != null }
            // Each pass is one game: Sam sends the command at its table, and await(15) waits for
            // Sam's answer before dialogs are counted. ratings() counts every RatingDialog shown
            // so far, so games 1 to 4 must see 0, game 5 one, and game 6 still one, which is what
            // asked once means.
            for (game in 1..6) {
                sam.send(4) { writeByte(4); writeShort(sam.pid); writeShort(tid) }
                sam.await(15)
                val ratings = { ShadowDialog.getShownDialogs().count { it is RatingDialog } }
                if (game < 5) assertEquals(0, ratings())
                else awaitMain { ratings() == 1 }
            }
            val rating = ShadowDialog.getShownDialogs().filterIsInstance<RatingDialog>().single()
            // The message names the app through the gin rummy module's app_name, not the base
            // module's.
            assertEquals(hall.getString(R.string.rate_message, hall.getString(com.lirina.ginrummy.R.string.app_name)),
                rating.findViewById<TextView>(R.id.dialogRatingMessage)!!.text.toString())
        }
    }

    @Test
    fun messageShowsOnTheCurrentScreenOrWaitsForOne() {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup()
        // On a resumed screen the message shows at once; the alert is dismissed and the looper
        // idled so the dismissal is done before the next message.
        Messenger.getInstance().postMessage("Notice", "Shown now")
        assertEquals("Shown now", latestMessage())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        hall.pause()
        // While the hall is paused the message is held, so the latest shown stays the earlier one
        // until resume brings it up.
        Messenger.getInstance().postMessage("Notice", "Shown later")
        assertEquals("Shown now", latestMessage())
        hall.resume()
        assertEquals("Shown later", latestMessage())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // A message for another screen waits for that screen, whatever appears before it
        Messenger.getInstance().postMessage(Messenger.MessageBuilder().setTargetActivity(PreferencesActivity::class.java).setTitle("Notice").setMessage("For the settings").create())
        // A pause and resume of the hall is not enough: the targeted message waits until a
        // PreferencesActivity is created.
        hall.pause().resume()
        assertEquals("Shown later", latestMessage())
        Robolectric.buildActivity(PreferencesActivity::class.java).setup()
        assertEquals("For the settings", latestMessage())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // One posted while the screen is closing waits for the next
        hall.resume().get().finish()
        Messenger.getInstance().postMessage("Notice", "After closing")
        assertEquals("For the settings", latestMessage())
        Robolectric.buildActivity(MainHallActivity::class.java).setup()
        assertEquals("After closing", latestMessage())
    }
}
