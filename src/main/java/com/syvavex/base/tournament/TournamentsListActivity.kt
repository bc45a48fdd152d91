/*
 * Shows the tournaments for the current game in a list, under a header with the player's name,
 * rating, avatar and ticket balance, and a clock. onCreate inflates the views, sets up the adapter
 * and tap handlers, and takes an optional tournament type from the intent. onResume starts a
 * coroutine that repaints the header each time the player observable emits, fetches the list and
 * starts a one-second timer; onPause stops both. refresh builds a request from the game id and the
 * chosen type, then gives the sorted result to the adapter. Header taps and menu items open
 * account, signup, balance, help, ticket purchase or the main hall.
 */
package com.syvavex.base.tournament

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.FullSignupActivity
import com.syvavex.base.data.model.tournament.TournamentRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.TournamentsInteractor
import com.syvavex.base.databinding.TournamentsListActivityBinding
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.mainhall.SignatureActivity
import com.syvavex.base.manageaccount.BalanceActivity
import com.syvavex.base.manageaccount.ManageAccountActivity
import com.syvavex.base.model.Player
import com.syvavex.base.model.Tournament
import com.syvavex.base.model.TournamentType
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.support.WebViewActivity
import com.syvavex.base.ui.dialogs.DialogHelper
import com.sebbia.utils.Log
import com.sebbia.utils.MessageBox
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TournamentsListActivity : BaseActivity() {
    /**
     * Assigned in initControls from onCreate; item clicks and onSaveInstanceState rely on it being
     * set by then.
     */
    private lateinit var adapter: TournamentListAdapter
    /**
     * Set to null in onDestroy, so late callbacks that check it can return without touching views
     * that are gone.
     */
    private var _binding: TournamentsListActivityBinding? = null
    private val mainLoopHandler = Handler(Looper.getMainLooper())
    private val api = NetworkClient.instance.api
    private val tournamentsInteractor = TournamentsInteractor(api)
    /**
     * Stays null unless the intent carries a type index or the switch is toggled; refresh sends no
     * type while it is null.
     */
    private var tournamentType: TournamentType? = null
    /** Follows the current player while the screen is in front; onPause cancels it. */
    private var playerCollector: Job? = null
    /**
     * Throws if read before onCreate or after onDestroy, which is why the async paths check
     * _binding first.
     */
    private val binding get() = _binding!!

    /**
     * Reposts itself each run; onResume starts it and onPause removes it, so it ticks only while
     * the screen is resumed.
     */
    private val refreshTimers = object : Runnable {
        override fun run() {
            // Only rows laid out as children of the list are refreshed; the other rows get a fresh
            // view when they scroll into place.
            for (i in 0 until binding.listView.childCount) {
                val view = binding.listView.getChildAt(i)
                if (view is TournamentCell) {
                    view.refreshTime()
                }
            }
            refreshCurrentTime()

            // The repost keeps the loop alive; removeCallbacks in onPause is the only thing in
            // this class that ends it.
            mainLoopHandler.postDelayed(this, 1000) // period 1 second
        }
    }

    /**
     * Returns early with no current player or no views, so the collector can call it after
     * onDestroy without harm.
     */
    fun onCurrentPlayerChange() {
        val currentPlayer = connectManager.tcpClient?.dataProvider?.currentPlayer ?: return
        if (_binding == null) return
        val miniAvatar = currentPlayer.getAvatar(Player.AvatarSize.BIG)
        // trimIndent removes the shared indent, leaving the name and the rating on two lines.
        binding.userNameLabel.text = """
                        ${currentPlayer.name}
                        ${currentPlayer.rating}
                        """.trimIndent()
        // Clearing the drawables stops an earlier avatar from staying when the player now has
        // none.
        if (miniAvatar == null) {
            binding.userNameLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            val avatarDrawable: Drawable = BitmapDrawable(resources, miniAvatar)
            binding.userNameLabel.setCompoundDrawablesWithIntrinsicBounds(avatarDrawable, null, null, null)
        }
        binding.ticketLabel.text = currentPlayer.ticketBalance.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = TournamentsListActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initControls()
        setOnClickListeners()
        setTypeTournament()
        setAccSwitch()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    /**
     * Toggling the switch sets one of the two cribbage types and refetches at once; for other
     * games the switch is hidden and tournamentType keeps the value from the intent.
     */
    private fun setAccSwitch() {
        if (Game.instance.gameId == 4) {//cribbage. gid=4
            binding.accTournamentSwitch.visibility = View.VISIBLE
            binding.accTournamentSwitch.setOnCheckedChangeListener { _, isChecked ->
                tournamentType = if (isChecked) TournamentType.CRIBBAGE_ACC else TournamentType.CRIBBAGE_REGULAR
                refresh()
            }
        } else {
            binding.accTournamentSwitch.visibility = View.GONE
        }
    }

    private fun setTypeTournament() {
        // The extra is an index into TournamentType.values(), so sender and receiver must agree on
        // enum order; -1 means no extra was given.
        val typeIndex = intent.getIntExtra(INTENT_PARAM_TOURNAMENT_TYPE, -1)
        if (typeIndex != -1) {
            tournamentType = TournamentType.values()[typeIndex]
        }
    }

    private fun setOnClickListeners() {
        binding.userNameLabel.setOnClickListener {
            if (HTTPClient.instance.isRegistrationComplete) {
                val accountIntent = Intent(this, ManageAccountActivity::class.java)
                startActivity(accountIntent)
            } else {
                val signupIntent = Intent(this, FullSignupActivity::class.java)
                startActivity(signupIntent)
            }
        }
        // The balance screen needs both a confirmed email and complete registration; otherwise a
        // dialog asks for full registration.
        binding.ticketLabel.setOnClickListener {
            if (HTTPClient.instance.isEmailConfirmed && HTTPClient.instance.isRegistrationComplete) {
                val balanceIntent = Intent(this, BalanceActivity::class.java)
                startActivity(balanceIntent)
            } else {
                DialogHelper(this).showFullRegistrationRequaredDialog()
            }
        }
        // The tapped position is looked up in the adapter and passed whole to the details screen
        // as an extra.
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            val tournament = adapter.getItem(position)
            val detailsIntent = Intent(this, TournamentDetailsActivity::class.java)
            detailsIntent.putExtra(TournamentDetailsActivity.EXTRA_TOURNAMENT, tournament)
            startActivity(detailsIntent)
        }

        binding.refreshButton.setOnClickListener {
            refresh()
        }
    }

    private fun initControls() {
        adapter = TournamentListAdapter(this)
        binding.listView.adapter = adapter
    }

    override fun isAuthorizationRequires(): Boolean = true

    override fun onResume() {
        super.onResume()

        // GlobalScope is not tied to the activity, so the cancel in onPause is what stops it; if
        // the client, provider or observable is null, the coroutine ends at once and only the
        // direct call below paints the header.
        playerCollector = GlobalScope.launch {
            connectManager.tcpClient?.dataProvider?.playerObservable?.collect {
                // The collection runs on a background dispatcher, so the view update hops to Main.
                withContext(Dispatchers.Main) {
                    onCurrentPlayerChange()
                }
            }
        }

        // Paints the header now instead of waiting for the first emission.
        onCurrentPlayerChange()
        refresh()
        refreshCurrentTime()
        // The first tick comes a second later; refreshCurrentTime just above fills the clock until
        // then.
        mainLoopHandler.postDelayed(refreshTimers, 1000) // called every second
    }

    override fun onPause() {
        super.onPause()
        mainLoopHandler.removeCallbacks(refreshTimers)
        playerCollector?.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putSerializable("finishedTournaments", adapter.finishedTournaments)
        outState.putSerializable("pendingTournaments", adapter.pendingTournaments)
        outState.putSerializable("startedTournaments", adapter.startedTournaments)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        adapter.finishedTournaments = savedInstanceState.getSerializable("finishedTournaments") as ArrayList<Tournament>
        adapter.pendingTournaments = savedInstanceState.getSerializable("pendingTournaments") as ArrayList<Tournament>
        adapter.startedTournaments = savedInstanceState.getSerializable("startedTournaments") as ArrayList<Tournament>
        // Makes the list rebuild from the restored lists; the refresh in onResume then replaces
        // them with fresh data.
        adapter.notifyDataSetInvalidated()
    }

    private fun refreshCurrentTime() {
        val currentTime = Date()
        // Two lines: a label, then the time as a month abbreviation, day and 12-hour time with an
        // AM/PM marker.
        binding.timeView.text = """
            ${getString(R.string.tournaments_current_time)}
            ${dateFormat?.format(currentTime)}
            """.trimIndent()
    }

    fun refresh() {
        // The progress view replaces the button until the callback; INVISIBLE keeps the button's
        // space in the layout.
        binding.refreshProgress.visibility = View.VISIBLE
        binding.refreshButton.visibility = View.INVISIBLE

        // Only the two cribbage types map to a value, "0" or "1"; every other type, and null,
        // sends null.
        val tourneyType = when (tournamentType) {
            TournamentType.CRIBBAGE_REGULAR -> {
                "0"
            }
            TournamentType.CRIBBAGE_ACC -> {
                "1"
            }
            else -> {
                null
            }
        }

        val requestObj = TournamentRequest("tourneys", Game.instance.gameId.toString(), tourneyType)

        tournamentsInteractor.getTourneys(requestObj) { response, e ->
            if (_binding == null)
                return@getTourneys

            binding.refreshProgress.visibility = View.INVISIBLE
            binding.refreshButton.visibility = View.VISIBLE

            // On error the spinner is reset but the old list stays and no message is shown.
            if (e != null)
                return@getTourneys

            try {
                val tournaments = ArrayList<Tournament>()
                // Entries from the three response lists are wrapped and merged into one list; a
                // null response gives an empty list, which still goes to the adapter.
                response?.s?.forEach { data ->
                    tournaments.add(Tournament(data))
                }
                response?.p?.forEach { data ->
                    tournaments.add(Tournament(data))
                }
                response?.f?.forEach { data ->
                    tournaments.add(Tournament(data))
                }
                // Uses Tournament's own comparison order, so the three groups end up mixed by that
                // order, not kept in blocks.
                tournaments.sort()
                Log.d("Tournaments recieved: " + tournaments.size)
                adapter.setTournaments(tournaments)
            } catch (e: Exception) {
                // The error dialog is shown only when this activity is the current one.
                if (currentActivity === this) MessageBox.show(this, R.string.error, R.string.try_again)
                if (Log.LOG_ENABLED) e.printStackTrace()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_TICKET, Menu.NONE, getString(R.string.menu_buy_tickets))
            .setIcon(R.drawable.menu_buy_tickets)
        menu.add(0, MENU_ACCOUNT, Menu.NONE, getString(R.string.menu_manage_account))
            .setIcon(R.drawable.menu_manage_account)
        menu.add(0, MENU_HELP, Menu.NONE, getString(R.string.menu_help))
            .setIcon(R.drawable.ic_menu_help)

        // The extra item appears only for game id 4, matching setAccSwitch.
        if (Game.instance.gameId == 4) {
            menu.add(0, MENU_ACC, Menu.NONE, getString(R.string.menu_acc))
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Same routing as a tap on the name label.
            MENU_ACCOUNT -> if (HTTPClient.instance.isRegistrationComplete) {
                val accountIntent = Intent(this, ManageAccountActivity::class.java)
                startActivity(accountIntent)
            } else {
                val signupIntent = Intent(this, FullSignupActivity::class.java)
                startActivity(signupIntent)
            }
            MENU_TICKET -> {
                buyTickets()
            }
            MENU_HELP -> {
                val helpIntent = Intent(this, BaseApplication.instance.helpActivityClass)
                helpIntent.putExtra(WebViewActivity.INTENT_PARAM_USE_HELP_URL, true)
                startActivity(helpIntent)
            }
            MENU_ACC -> {
                // Tells the TCP client to join a fixed tournament endpoint, then returns to the
                // main hall.
                connectManager.tcpClient?.connectToTournament(Tournament("203.0.113.10", 15048))

                val intent = Intent(this, MainHallActivity::class.java)
                // Together these flags reuse an existing main hall instance and close the screens
                // above it rather than stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

                startActivity(intent)
            }
        }
        // Returns true for every item, unhandled ones included.
        return true
    }

    /**
     * Same gate as the ticket label; past it, the signature screen comes first if needed,
     * otherwise the purchase flow starts with no extra argument.
     */
    fun buyTickets() {
        if (HTTPClient.instance.isEmailConfirmed && HTTPClient.instance.isRegistrationComplete) {
            val needsSignature = HTTPClient.instance.needsSignature()
            if (needsSignature) {
                val intent = Intent(this, SignatureActivity::class.java)
                startActivity(intent)
            } else TicketPurchase.instance.startBuyTickets(this, null)
        } else {
            DialogHelper(this).showFullRegistrationRequaredDialog()
        }
    }

    companion object {
        /**
         * Offsets from Menu.FIRST; they must stay distinct because onOptionsItemSelected matches
         * on them.
         */
        const val MENU_TICKET = Menu.FIRST
        const val MENU_ACCOUNT = Menu.FIRST + 1
        const val MENU_HELP = Menu.FIRST + 2
        const val MENU_ACC = Menu.FIRST + 3
        /**
         * Shared by all instances; the locale comes from the app's R.string.locale resource.
         */
        private var dateFormat: SimpleDateFormat? = SimpleDateFormat("MMM dd, h:mma", Locale(BaseApplication.instance.getString(R.string.locale)))
        const val INTENT_PARAM_TOURNAMENT_TYPE = "INTENT_PARAM_TOURNAMENT_TYPE"

        init {
            // Runs once when the class loads, so a later change to the device time zone is not
            // picked up.
            dateFormat?.timeZone = TimeZone.getDefault()
        }
    }

}
