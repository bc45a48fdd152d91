/*
 * Covers the account screens against StandIns. Each test signs in or connects a user first and
 * drives an activity through its views. awaitMain then polls until the change shows in a
 * StandIns.api record, in HTTPClient or in latestMessage. The login helper lets the rename test
 * prove that the new name and password log in. The ticket-match test plays a whole paid game to
 * show that money moves between the players while rating, wins and ladder points stay as they
 * were.
 */
package com.syvavex.base.manageaccount

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.model.login.LoginRequest
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.LoginInteractor
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.BuyTicketsActivity
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.mainhall.ReferralActivity
import com.syvavex.base.mainhall.TermsActivity
import com.syvavex.base.support.ContactUsActivity
import com.syvavex.ginrummy.model.GinrummyTableOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import standin.RoomClient
import standin.StandIns
import standin.StandIns.awaitMain
import standin.StandIns.latestMessage

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * This getter re-reads the live connection on every use, and the !! throws until a TCP client
     * exists.
     */
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @After
    fun tearDown() = StandIns.resetApp()

    private fun login(name: String, password: String): LoginResponse? {
        var answer: LoginResponse? = null
        var done = false
        LoginInteractor(NetworkClient.instance.api).login(LoginRequest(usr = name, password = password, `do` = "login",
            game_id = "3", app = "ginrummy", lang = "en", udid = "test")) { response, _ -> answer = response; done = true }
        awaitMain { done }
        return answer
    }

    @Test
    fun nameAndPasswordChangeAndTheNewOnesLogIn() {
        // The signed-in account accepts "secret" as its password, which is typed as the old
        // password further down.
        StandIns.signIn("Tia")
        val account = Robolectric.buildActivity(ManageAccountActivity::class.java).setup().get()
        account.findViewById<EditText>(R.id.firstName)!!.setText("Tia")
        account.findViewById<EditText>(R.id.lastName)!!.setText("Moss")
        account.findViewById<View>(R.id.changeNameButton)!!.performClick()
        // Waits until the API record holds the new last name.
        awaitMain { StandIns.api.user("Tia").lastName == "Moss" }

        account.findViewById<EditText>(R.id.oldPassword)!!.setText("wrong")
        account.findViewById<EditText>(R.id.newPassword)!!.setText("newpass")
        account.findViewById<View>(R.id.changePasswordButton)!!.performClick()
        // A wrong old password must bring up the server's message with this exact text.
        awaitMain { latestMessage() == "The current password is wrong" }

        // Only the old password is corrected; the new-password field still holds "newpass".
        account.findViewById<EditText>(R.id.oldPassword)!!.setText("secret")
        account.findViewById<View>(R.id.changePasswordButton)!!.performClick()
        awaitMain { latestMessage() == account.getString(R.string.account_changed) }

        account.findViewById<EditText>(R.id.login)!!.setText("Tiana")
        account.findViewById<View>(R.id.changeLoginButton)!!.performClick()
        // The login change is done once HTTPClient reports the new user name.
        awaitMain { HTTPClient.instance.user == "Tiana" }
        // A missing code is read as 0, so null counts as a successful login.
        assertTrue((login("Tiana", "newpass")!!.code ?: 0) <= 0)
        // A second login must return the renamed user's id, compared as a string.
        assertEquals(StandIns.api.user("Tiana").id.toString(), login("Tiana", "newpass")!!.userId)
    }

    @Test
    fun balanceListsTheUsersOwnMovements() {
        val user = StandIns.signIn("Ugo")
        // Two movements, +10 and then -4, should leave a balance of 6.00.
        StandIns.api.credit(user, 10.0, "Tickets bought", "vgood")
        StandIns.api.credit(user, -4.0, "Mini-tourney fee deducted", "tourney")
        val balance = Robolectric.buildActivity(BalanceActivity::class.java).setup().get()
        val list = balance.findViewById<ListView>(R.id.statement)!!
        awaitMain { list.adapter?.count == 2 }
        assertEquals(balance.getString(R.string.balance_value, "6.00"), balance.findViewById<TextView>(R.id.balance)!!.text.toString())
        // Row 1 is the fee: its amount is -4.00 and the balance after it is 6.00, that is 10.00 -
        // 4.00.
        val fee = list.adapter.getView(1, null, list) as BalanceCell
        assertEquals("-4.00", fee.balance.amount)
        assertEquals("6.00", fee.balance.balance)
    }

    @Test
    fun aTicketMatchMovesItsCostFromTheLoserToTheWinnerAndLeavesTheLadderAlone() {
        // Wim gets FLAG_MONEY and a balance of 5, enough for the table's cost of 2.
        val wim = StandIns.api.user("Wim") ?: StandIns.api.register("Wim", "secret")
        wim.apply { flags = flags or ApiServer.FLAG_MONEY; balance = 5.0 }
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup().get()
        StandIns.connectApp("Wim")
        // The app's copy of the user info is given the same flag and balance as the API record.
        HTTPClient.instance.currentUserInfo!!.apply { flags = ApiServer.FLAG_MONEY; accountBalance = 5f }
        RoomClient("Xed").use { xed ->
            xed.send(3) { writeShort(-1); GinrummyTableOptions().apply { cost = 2 }.writeToStream(this) }
            awaitMain { dataProvider.getTables().size == 1 }
            val tid = dataProvider.getTables().single().tid
            // Joining a paid table opens TermsActivity; Wim is seated only after the terms are
            // accepted.
            dataProvider.joinTable(hall, tid, JoinMode.PLAY, false, null)
            val terms = Robolectric.buildActivity(TermsActivity::class.java, shadowOf(hall).nextStartedActivity).setup().get()
            terms.findViewById<View>(R.id.acceptButton)!!.performClick()
            awaitMain { dataProvider.myTable != null }
            // Xed's packet carries Xed's pid and the table's tid. The block ends once Xed has
            // received the packet with code 15.
            xed.send(4) { writeByte(4); writeShort(xed.pid); writeShort(tid) }
            xed.await(15)
        }
        val balance = Robolectric.buildActivity(BalanceActivity::class.java).setup().get()
        val list = balance.findViewById<ListView>(R.id.statement)!!
        // The paid game should add exactly one movement to Wim's statement.
        awaitMain { list.adapter?.count == 1 }
        // The winner gains the table cost as +2.00, and the loser's last statement entry is -2.00.
        assertEquals("+2.00", (list.adapter.getView(0, null, list) as BalanceCell).balance.amount)
        assertEquals("-2.00", StandIns.api.user("Xed").statement.last()["amount"])
        // Rating, wins and ladder points must stay at 1500, 0 and 0 after the paid game.
        assertEquals(listOf(1500, 0, 0), listOf(wim.rating, wim.won, wim.ladderPoints))
    }

    @Test
    fun shopOpensWithTheSessionAfterTheSignatureAndStaysUnpaid() {
        val user = StandIns.signIn("Val")
        // The need for a signature is set both on the API user and in HTTPClient.
        user.signNeeded = true
        HTTPClient.instance.setNeedsSignature(true)
        val signature = Robolectric.buildActivity(com.syvavex.base.mainhall.SignatureActivity::class.java).setup().get()
        signature.findViewById<EditText>(R.id.signature)!!.setText("Val Rowe")
        signature.findViewById<View>(R.id.signButton)!!.performClick()
        // Signing finishes the activity and clears signNeeded on the API user.
        awaitMain { signature.isFinishing }
        assertEquals(false, user.signNeeded)

        // After signing, the next activity started must be the shop.
        val shopIntent = shadowOf(signature).nextStartedActivity
        assertEquals(BuyTicketsActivity::class.java.name, shopIntent.component?.className)
        val shop = Robolectric.buildActivity(BuyTicketsActivity::class.java, shopIntent).setup().get()
        val url = shadowOf(shop.findViewById<WebView>(R.id.webView)!!).lastLoadedUrl
        // The shop page is loaded with the user name and the current session as query parameters.
        assertTrue(url.contains("a_usr=Val") && url.contains("a_sid=" + HTTPClient.instance.session))
        // The shop keeps the balance as the server has it: nothing was paid
        HTTPClient.instance.currentUserInfo!!.accountBalance = 5f
        // The local balance is set to a wrong 5 and the change flag is cleared. The wait then
        // shows the shop fetched the balance again: 5 becomes 0 and didBalanceChange() turns true.
        HTTPClient.instance.balanceDidChange = false
        awaitMain { HTTPClient.instance.currentUserInfo!!.accountBalance == 0f }
        assertTrue(HTTPClient.instance.didBalanceChange())
        // The API user's balance is still 0.0, compared with a tolerance of 0.
        assertEquals(0.0, user.balance, 0.0)
    }

    @Test
    fun referralBuildsALinkWithThePlayersNameForTheShareIntent() {
        val hall = Robolectric.buildActivity(MainHallActivity::class.java).setup().get()
        StandIns.connectApp("Wes")
        val referral = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        // The share button must start a chooser that wraps the send intent read below.
        referral.findViewById<View>(R.id.shareButton)!!.performClick()
        val chooser = shadowOf(referral).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The suppression only covers the deprecated getParcelableExtra overload that takes no
        // class.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is parsed as a URI. Its link parameter must hold the referral address
        // with the player's name, and its apn parameter the app package.
        val link = android.net.Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("https://www.portal.example/?pal=Wes", link.getQueryParameter("link"))
        assertEquals("com.lirina.ginrummy", link.getQueryParameter("apn"))
        // The hall built at the start is finished before the test ends.
        hall.finish()
    }

    @Test
    fun contactUsSendsItsMessage() {
        StandIns.signIn("Xia")
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        contact.findViewById<EditText>(R.id.name)!!.setText("Xia")
        contact.findViewById<EditText>(R.id.email)!!.setText("xia@mail.example")
        contact.findViewById<EditText>(R.id.comments)!!.setText("The shop is closed?")
        contact.findViewById<View>(R.id.sendButton)!!.performClick()
        // Waits until StandIns.api has stored a contact message with the typed comment, keyed by
        // the form's field names.
        awaitMain { StandIns.api.contactMessages.any { it["yourComments"] == "The shop is closed?" } }
        assertEquals("Xia", StandIns.api.contactMessages.last()["username"])
    }
}
