package com.syvavex.base.chat

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.databinding.ChatPlayerInfoActivityBinding
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.ladder.LadderInfoActivity
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player

/** A player's card: name, rating, games, where the player is, and an invitation to one's table. */
class ChatPlayerInfoActivity : BaseActivity() {
    private lateinit var binding: ChatPlayerInfoActivityBinding

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataProvider = connectManager.tcpClient?.dataProvider
        val player = dataProvider?.getPlayer(intent.getIntExtra(EXTRA_PLAYER, -1))
        if (player == null) {
            finish()
            return
        }
        binding = ChatPlayerInfoActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        show(player)
        val myTable = dataProvider.myTable
        val canInvite = intent.getBooleanExtra(EXTRA_SHOW_INVITE_BUTTON, false) && myTable != null &&
            !myTable.isAllPlaying && player !== dataProvider.currentPlayer
        binding.inviteButton.visibility = if (canInvite) View.VISIBLE else View.GONE
        binding.ladderButton.setOnClickListener {
            startActivity(Intent(this, LadderInfoActivity::class.java)
                .putExtra(LadderInfoActivity.INTENT_PARAM_OTHER_PLAYER_ID, player.pid.toString()))
        }
        binding.inviteButton.setOnClickListener {
            SendMessageHelper.getInstance(connectManager.tcpClient!!).sendInvite(player.pid, myTable!!.tid, InviteType.IND)
            dataProvider.showMessage("> " + getString(R.string.TABLE_INVITATION_SENT), myTable.tid, 0)
            finish()
        }
    }

    private fun show(player: Player) {
        binding.name.text = player.name
        binding.rating.text = getString(R.string.player_rating, player.rating)
        val stat = player.statistics
        binding.games.text = if (stat == null) "" else getString(R.string.player_games, stat.won, stat.lost, stat.drawn)
        binding.place.text = player.table?.let { getString(R.string.player_at_table, it.tableNumber) }
            ?: getString(R.string.player_in_lobby)
        binding.country.text = player.country ?: ""
    }

    companion object {
        const val EXTRA_PLAYER = "PLAYER_EXTRA"
        const val EXTRA_SHOW_INVITE_BUTTON = "show_invite_button"
    }
}
