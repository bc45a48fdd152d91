/*
 * Binds one table row for the extended adapter. It sets the background stripe and the table
 * number, ticket and match text. Each seat shows either the occupant's name and rating views or a
 * play button when the seat is empty. Row taps go to the adapter's callback, and play buttons join
 * the table through the app's data provider. The adapter calls bind before writing avatars and
 * name colours into the same binding itself.
 */
package com.syvavex.base.mainhall

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.databinding.MainHallTablesItemBinding
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.model.BaseTable
import com.sebbia.utils.Log

/**
 * Same row as MainHallTablesViewHolder, but without ladder icons.
 */
class MainHallTablesViewHolderExtended(val binding: MainHallTablesItemBinding) : RecyclerView.ViewHolder(binding.root) {
    fun bind(table: BaseTable,  isDark: Boolean, callback: ((table: BaseTable) -> Unit)) {

        // isDark arrives true for odd positions, which gives the shaded colour; even rows are
        // white.
        if (isDark) {
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.main_hall_item_bg))
        } else {
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.white))
        }

        binding.table.text = table.tableNumber
        binding.ticket.text = table.ticketString
        binding.points.text = table.matchString

        setFirstPlayer(table)
        setSecondPlayer(table)

        // Reassigned on every bind so a recycled row passes its current table; taps on a play
        // button are handled by that button's own listener instead.
        itemView.setOnClickListener {callback(table) }
    }

    private fun setFirstPlayer(table: BaseTable?) {
        // An empty white seat hides the name block and rating and shows the play button. The
        // listener is attached only in this branch, and an occupied seat hides the button.
        if (table?.whitePlayer == null) {
            binding.firstPlay.visibility = View.VISIBLE
            binding.firstPlayerDescription.root.visibility = View.GONE
            binding.firstRating.visibility = View.GONE
            binding.firstPlay.setOnClickListener {
                onClickPlayButton(table)
            }
        } else {
            binding.firstPlay.visibility = View.GONE
            binding.firstPlayerDescription.root.visibility = View.VISIBLE
            binding.firstRating.visibility = View.VISIBLE
            binding.firstPlayerDescription.playerName.text = table?.whitePlayerName

        }
    }

    private fun setSecondPlayer(table: BaseTable?) {
        // Same switch for the black seat, using the second set of views.
        if (table?.blackPlayer == null) {
            binding.secondPlay.visibility = View.VISIBLE
            binding.secondPlayerDescription.root.visibility = View.GONE
            binding.secondRating.visibility = View.GONE
            binding.secondPlay.setOnClickListener {
                onClickPlayButton(table)
            }
        } else {
            binding.secondPlay.visibility = View.GONE
            binding.secondRating.visibility = View.VISIBLE
            binding.secondPlayerDescription.root.visibility = View.VISIBLE
            binding.secondPlayerDescription.playerName.text = table?.blackPlayerName
        }
    }

    /**
     * Joins only when the TCP client, its data provider and a current player are all present;
     * otherwise the tap is ignored. The table's tid is sent in PLAY mode, the same for either
     * seat.
     */
    private fun onClickPlayButton(table: BaseTable?) {
        val tcpClient = BaseApplication.instance.connectManager.tcpClient
        val dataProvider = tcpClient?.dataProvider
        dataProvider?.currentPlayer?.also {
            Log.d(this.javaClass.simpleName, "call joinTable from MainHallActivity, second item click")
            table?.let {
                dataProvider.joinTable(itemView.context, table.tid,SendMessageHelper.JoinMode.PLAY, false, null)
            }

        }

    }
}
