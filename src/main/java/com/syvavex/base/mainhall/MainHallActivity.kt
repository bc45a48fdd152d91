/*
 * Shows the room's tables by polling the data provider every half second while resumed, and
 * rebuilds the list only when the provider's table-list version changes. Tapping a row joins its
 * table as a watcher. The create-table button opens the application's create-table screen, adding
 * tournament rules in a tournament room, and sends the returned options to the game server as a
 * new table. The options menu opens the other screens and checks HTTPClient's registration, e-mail
 * and signature state before ticket buying. Logout drops the saved session and the TCP connection.
 */
package com.syvavex.base.mainhall

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.FullSignupActivity
import com.syvavex.base.chat.ChatActivity
import com.syvavex.base.databinding.MainHallActivityBinding
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.forum.ui.topicList.TopicListActivity
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity
import com.syvavex.base.mainhall.setting.PreferencesActivity
import com.syvavex.base.manageaccount.BalanceActivity
import com.syvavex.base.manageaccount.ManageAccountActivity
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.support.ContactUsActivity
import com.syvavex.base.mainhall.createtable.BaseCreateTableActivity
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.TableOptions
import com.syvavex.base.model.Tournament
import com.syvavex.base.tournament.TournamentsListActivity
import com.syvavex.base.ui.dialogs.DialogHelper
import java.util.regex.Pattern
import com.syvavex.base.support.WebViewActivity

/**
 * The main hall: the live list of the room's tables with their players. A row's tap watches its table, its Play
 * buttons join it.
 */
class MainHallActivity : BaseActivity() {
    private lateinit var binding: MainHallActivityBinding
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the version of the table list last put on screen, compared on every refresh.
     */
    private var shownVersion = -1

    /**
     * Reschedules itself every REFRESH_MS; onPause removes it, so it polls only while the screen
     * is resumed.
     */
    private val refresh = object : Runnable {
        override fun run() {
            updateTables()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun isAuthorizationRequires() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainHallActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.createTableButton.setOnClickListener {
            val create = Intent(this, BaseApplication.instance.createTableActivityClass)
            // The intent gets rule extras only in a tournament room.
            connectManager.tcpClient?.dataProvider?.tournament?.let { putRules(create, it) }
            // The request code CREATE_TABLE lets onActivityResult pick out this screen's answer.
            startActivityForResult(create, CREATE_TABLE)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_CHAT, Menu.NONE, R.string.menu_chat)
        menu.add(Menu.NONE, MENU_TOURNAMENTS, Menu.NONE, R.string.menu_tournaments)
        menu.add(Menu.NONE, MENU_LADDER, Menu.NONE, R.string.menu_ladder)
        menu.add(Menu.NONE, MENU_FORUM, Menu.NONE, R.string.menu_forum)
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_preferences)
        menu.add(Menu.NONE, MENU_ACCOUNT, Menu.NONE, R.string.menu_account)
        menu.add(Menu.NONE, MENU_BALANCE, Menu.NONE, R.string.menu_balance)
        menu.add(Menu.NONE, MENU_BUY_TICKETS, Menu.NONE, R.string.buy_tickets)
        menu.add(Menu.NONE, MENU_REFERRAL, Menu.NONE, R.string.menu_referral)
        menu.add(Menu.NONE, MENU_CONTACT, Menu.NONE, R.string.menu_contact)
        menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help)
        menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.menu_logout)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CHAT -> startActivity(Intent(this, ChatActivity::class.java))
            MENU_TOURNAMENTS -> startActivity(Intent(this, TournamentsListActivity::class.java))
            MENU_LADDER -> startActivity(Intent(this, LadderHallActivity::class.java))
            MENU_FORUM -> startActivity(Intent(this, TopicListActivity::class.java))
            MENU_PREFERENCES -> startActivity(Intent(this, PreferencesActivity::class.java))
            // A player whose registration is incomplete gets the full sign-up screen instead of
            // account management.
            MENU_ACCOUNT -> startActivity(Intent(this, if (HTTPClient.instance.isRegistrationComplete)
                ManageAccountActivity::class.java else FullSignupActivity::class.java))
            MENU_BALANCE -> startActivity(Intent(this, BalanceActivity::class.java))
            MENU_BUY_TICKETS -> buyTickets()
            MENU_REFERRAL -> startActivity(Intent(this, ReferralActivity::class.java))
            MENU_CONTACT -> startActivity(Intent(this, ContactUsActivity::class.java))
            MENU_HELP -> startActivity(Intent(this, BaseApplication.instance.helpActivityClass)
                .putExtra(WebViewActivity.INTENT_PARAM_USE_HELP_URL, true))
            // The room's connection goes down, which brings the log-in screen
            MENU_LOGOUT -> {
                // The stored session is cleared before the TCP logout; with no TCP client, only
                // the session is cleared.
                LoginPreference.instance.savedSession = null
                connectManager.tcpClient?.logout()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item returns true; unknown ids go to the superclass.
        return true
    }

    /** Tickets are bought by a fully registered player with a confirmed e-mail, who has signed when asked to. */
    private fun buyTickets() {
        val http = HTTPClient.instance
        when {
            // Registration and e-mail are checked before the signature, so a player who fails them
            // is never sent to sign.
            !http.isEmailConfirmed || !http.isRegistrationComplete -> DialogHelper(this).showFullRegistrationRequaredDialog()
            http.needsSignature() -> startActivity(Intent(this, SignatureActivity::class.java))
            else -> TicketPurchase.getInstance().startBuyTickets(this)
        }
    }

    /** The options of a new table go to the game server, which opens the table and seats its creator. */
    @Deprecated("The create-table screen answers here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, other request codes and missing data are ignored.
        if (requestCode != CREATE_TABLE || resultCode != RESULT_OK || data == null) return
        // A missing extra, or one of another type, ends here without sending anything.
        val options = data.getSerializableExtra(BaseCreateTableActivity.INTENT_EXTRA_TABLE_OPTIONS) as? TableOptions ?: return
        // Without a TCP client nothing is sent.
        val client = connectManager.tcpClient ?: return
        SendMessageHelper.getInstance(client).sendTable(NEW_TABLE, options)
    }

    override fun onResume() {
        super.onResume()
        // The title is the tournament's name in a tournament room, the app name otherwise.
        title = connectManager.tcpClient?.dataProvider?.tournament?.getName() ?: getString(R.string.app_name)
        // Forgets the shown version so the first refresh after resuming rebuilds the list.
        shownVersion = -1
        // Using post rather than postDelayed makes the first refresh run right away.
        handler.post(refresh)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    /** In a tournament room a new table takes the tournament's rules: points, time per move and game type. */
    private fun putRules(create: Intent, tournament: Tournament) {
        // Matches digits, a slash, digits and an optional word. For "5/30 blitz", group 1 is "5",
        // group 2 is "30" and group 3 is "blitz". For "5/30", group 3 is empty and no game type is
        // put. A null time control becomes a string that cannot match.
        val rules = Pattern.compile("^(\\d+)/(\\d+)\\s*(\\w*)").matcher(tournament.getTimeControl() ?: "")
        // With no match, the intent gets no rule extras.
        if (!rules.find()) return
        create.putExtra("RULE_POINTS", rules.group(1)).putExtra("RULE_TIME", rules.group(2))
        if (rules.group(3).isNotEmpty()) create.putExtra("RULE_GAMETYPE", rules.group(3))
    }

    /** Rebuilds the list when the room's table list has changed since it was shown. */
    fun updateTables() {
        val dataProvider = connectManager.tcpClient?.dataProvider ?: return
        // An unchanged version means the adapter already shows this list, so nothing is rebuilt on
        // every poll.
        if (dataProvider.getTablesListVersion() == shownVersion) return
        shownVersion = dataProvider.getTablesListVersion()
        // Sorting by table id keeps the row order stable between rebuilds.
        val tables: List<BaseTable?> = dataProvider.getTables().sortedBy { it.tid }
        // A new adapter replaces the old one on each change; its row-tap callback only watches the
        // table.
        binding.tables.adapter = MainHallTablesRecyclerAdapter(tables) { table -> watch(table) }
    }

    private fun watch(table: BaseTable) {
        // Joins as a watcher; without a TCP client or data provider the tap does nothing.
        connectManager.tcpClient?.dataProvider?.joinTable(this, table.tid, SendMessageHelper.JoinMode.WATCH, false, null)
    }

    companion object {
        /**
         * Sets half a second between checks of the table-list version.
         */
        private const val REFRESH_MS = 500L
        /**
         * Request codes and menu ids are separate spaces, so MENU_CHAT's equal value does not
         * collide.
         */
        private const val CREATE_TABLE = 1
        /**
         * These are menu item ids; the menu's order comes from the order of the add calls, not
         * from these numbers.
         */
        private const val MENU_CHAT = 1
        private const val MENU_HELP = 2
        private const val MENU_FORUM = 3
        private const val MENU_PREFERENCES = 4
        private const val MENU_ACCOUNT = 5
        private const val MENU_BALANCE = 6
        private const val MENU_BUY_TICKETS = 7
        private const val MENU_REFERRAL = 8
        private const val MENU_CONTACT = 9
        private const val MENU_LADDER = 10
        private const val MENU_TOURNAMENTS = 11
        private const val MENU_LOGOUT = 12
        /** The table id that asks the game server for a new table. */
        private const val NEW_TABLE = -1
    }
}
