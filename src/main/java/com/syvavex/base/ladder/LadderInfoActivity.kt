/*
 * Shows ladder ranks for the current player and for players whose ids arrive as a comma-separated
 * intent extra, and links to the rules page, the ladder hall, the forum and ticket purchase.
 * onCreate finishes the screen early if the connection is down, the current player or id extra is
 * missing, or no id resolves to a known player. Otherwise it builds one row per player and then
 * calls loadRating, which asks the interactor for ranks and fills the rows from its callback. Rows
 * are found again by view tags made of a prefix plus the player's pid, so every addPlayerView call
 * must come before loadRating.
 */
package com.syvavex.base.ladder

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.data.model.ladderInfo.LadderInfoRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.LadderInfoInteractor
import com.syvavex.base.databinding.LadderInfoBinding
import com.syvavex.base.forum.ui.topicList.TopicListActivity
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity
import com.syvavex.base.model.Player
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.sebbia.utils.DIPConvertor
import com.sebbia.utils.Log

class LadderInfoActivity : BaseActivity() {

    private var _binding: LadderInfoBinding? = null
    /**
     * Throws if read before onCreate assigns _binding.
     */
    private val binding: LadderInfoBinding
        get() = _binding!!

    private val api = NetworkClient.instance.api
    private val interactor: LadderInfoInteractor = LadderInfoInteractor(api)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = LadderInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val rules = Html.fromHtml(getString(R.string.ladder_rules))

        binding.rulesText.text = rules
        binding.rulesText.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ladder-site.example/ladder_rules.shtml"))) }

        val tcpClient = connectManager.tcpClient
        val data = tcpClient?.dataProvider
        // A missing tcp client passes this check, but then data and currentPlayer are null, so the
        // next check finishes the activity instead.
        if (tcpClient != null && !tcpClient.isConnected()) {
            finish()
            return
        }
        val player = data?.currentPlayer
        val playerIDStr = intent.getStringExtra(INTENT_PARAM_OTHER_PLAYER_ID)
        if (player == null || playerIDStr == null || TextUtils.isEmpty(playerIDStr)) {
            finish()
            return
        }
        // For "12,abc,7" the ids 12 and 7 are tried and "abc" is dropped by the catch; ids that
        // getPlayer cannot find are dropped too.
        val playerIDsStr = playerIDStr.split(",")
        val players = ArrayList<Player>()
        for (pIDStr in playerIDsStr) {
            try {
                val pID = pIDStr.toInt()
                data!!.getPlayer(pID)?.let { players.add(it) }
            } catch (_: NumberFormatException) {
            }
        }
        if (players.isEmpty()) {
            finish()
            return
        }
        // The current player goes last, so with one other id players[0] is that player and
        // players[1] is the current player. That is the pair loadRating sends, and the list here
        // always has at least two entries, so its indexing stays in range.
        players.add(player)
        for (pl in players) {
            addPlayerView(pl)
        }
        loadRating(players)

    }

    /**
     * Builds a 40dp row: the name with its avatar takes the remaining width through weight 1, and
     * a wrap-content frame stacks a small spinner and a rank text. Both are tagged with prefix
     * plus pid so loadRating can switch between them.
     */
    private fun addPlayerView(player: Player?) {
        val horizontalLayout = LinearLayout(this)
        val playerContainerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DIPConvertor.dptopx(40)
        )
        horizontalLayout.layoutParams = playerContainerParams
        binding.playersContainer.addView(horizontalLayout)

        val name = TextView(this)
        val nameParams = LinearLayout.LayoutParams(
            DIPConvertor.dptopx(0),
            ViewGroup.LayoutParams.MATCH_PARENT,
            1f
        )
        name.layoutParams = nameParams
        name.gravity = Gravity.CENTER_VERTICAL
        name.text = player?.getMoneyUsername()
        name.tag = "username_" + player?.pid
        setAvatar(name, player?.getAvatar(Player.AvatarSize.MEDIUM))
        horizontalLayout.addView(name)

        val predefinedSizeContainer = FrameLayout(this)
        val predefinedSizeContainerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        predefinedSizeContainerParams.gravity = Gravity.CENTER_VERTICAL
        predefinedSizeContainer.layoutParams = predefinedSizeContainerParams
        horizontalLayout.addView(predefinedSizeContainer)

        val progressBar =
            ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
        progressBar.tag = TAG_PLAYER_PROGRESS_PREFIX + player?.pid
        val progressParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressBar.layoutParams = progressParams
        predefinedSizeContainer.addView(progressBar)

        val ladderPosition = TextView(this)
        ladderPosition.tag = TAG_PLAYER_POSITION_PREFIX + player?.pid
        ladderPosition.gravity = Gravity.CENTER_VERTICAL
        val ladderPositionParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        ladderPosition.layoutParams = ladderPositionParams
        predefinedSizeContainer.addView(ladderPosition)
    }

    /**
     * A null bitmap clears any left drawable, so the name shows without an avatar.
     */
    private fun setAvatar(nameTextView: TextView, playerAvatar: Bitmap?) {
        if (playerAvatar == null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(
                BitmapDrawable(resources, playerAvatar), null, null, null
            )
        }
    }

    /**
     * Only the first two players are sent in the request; the rest of the list is used just for
     * showing and hiding views by tag.
     */
    private fun loadRating(players: List<Player?>) {
        fun findViewByTag(tag: String): View? {
            return binding.playersContainer.findViewWithTag(
                tag
            )
        }
        // While the request runs, each row shows its spinner and hides its rank text.
        for (p in players) {
            findViewByTag(TAG_PLAYER_POSITION_PREFIX + p?.pid)?.visibility = View.GONE
            findViewByTag(TAG_PLAYER_PROGRESS_PREFIX + p?.pid)?.visibility = View.VISIBLE
        }
        val result = HashMap<String?, String?>()
        val gameId = Game.getInstance()?.gameId.toString()
        val request = LadderInfoRequest(
            "get_ladder_rank2",
            gameId,
            players[0]?.name?.toLowerCase(),
            players[1]?.name?.toLowerCase()
        )
        // On error the callback only logs and returns, so the spinners stay visible and the ranks
        // stay hidden.
        interactor.getLadderRank2(request) { response, error ->
            if (error != null) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot get ranking")
                    error.printStackTrace()
                }
                return@getLadderRank2
            }
            // Ranks are keyed by pid; a player beyond the first two has no key, so its rank text
            // stays empty after the spinner is hidden.
            result["rank_player_" + players[0]?.pid] = response?.rankFirst
            result["rank_player_" + players[1]?.pid] = response?.rankSecond
            for (p in players) {
                findViewByTag(TAG_PLAYER_POSITION_PREFIX + p?.pid)?.visibility = View.VISIBLE
                findViewByTag(TAG_PLAYER_PROGRESS_PREFIX + p?.pid)?.visibility = View.GONE
                val rank: String? = result["rank_player_" + p?.pid]
                if (rank != null && !TextUtils.isEmpty(rank)) {
                    // The cast relies on addPlayerView having created a TextView under this tag
                    // for every player in the list.
                    val ladderPosition = findViewByTag(TAG_PLAYER_POSITION_PREFIX + p?.pid) as TextView
                    // A rank of "15" is shown as "#15", while "-" becomes the ladder_rank_none
                    // string.
                    if (rank != "-") {
                        ladderPosition.text = "#$rank"
                    } else {
                        ladderPosition.text = getString(R.string.ladder_rank_none)
                    }
                }
            }
        }
    }

    /**
     * Each of these three handlers ignores its view argument.
     */
    fun onLadderClicker(v: View?) {
        startActivity(Intent(this, LadderHallActivity::class.java))
    }

    fun onForumClicker(v: View?) {
        startActivity(Intent(this, TopicListActivity::class.java))
    }

    fun buyTickets(v: View?) {
        TicketPurchase.getInstance().startBuyTickets(this)
    }

    /**
     * Returning true marks this screen as one that needs an authorized user.
     */
    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    companion object {
        /**
         * Tags are the prefix plus the pid, for example "position_42" and "progress_42" for pid
         * 42.
         */
        const val TAG_PLAYER_POSITION_PREFIX = "position_"
        const val TAG_PLAYER_PROGRESS_PREFIX = "progress_"
        const val PARAM_GAME_ID = "game_id"
        const val INTENT_PARAM_OTHER_PLAYER_ID = "intent_param_other_player_id"
    }
}
