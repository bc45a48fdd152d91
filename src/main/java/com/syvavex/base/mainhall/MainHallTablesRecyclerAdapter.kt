/*
 * Fills a RecyclerView list of main-hall game tables, one MainHallTablesItemBinding row per
 * BaseTable entry. onBindViewHolder first hands the table to MainHallTablesViewHolder.bind with a
 * stripe flag. That call sets the table text, which seats are shown and the row click. The adapter
 * then writes avatars, ratings and name colours into the same holder binding. The white player
 * always fills the first slot and the black player the second. A null list gives zero rows, and a
 * null entry skips bind but still has its avatars, ratings and colours reset.
 */
package com.syvavex.base.mainhall

import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.databinding.MainHallTablesItemBinding
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.Player

/**
 * callback is handed to every holder on bind and runs with that row's table when the row itself is
 * tapped.
 */
class MainHallTablesRecyclerAdapter(
    private var tableList: List<BaseTable?>?,
    val callback: ((table: BaseTable) -> Unit)
) : RecyclerView.Adapter<MainHallTablesViewHolder>() {

    override fun getItemCount() = tableList?.size ?: 0
    private lateinit var binding: MainHallTablesItemBinding
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainHallTablesViewHolder {
        binding = MainHallTablesItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MainHallTablesViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MainHallTablesViewHolder, position: Int) {
        val table = tableList?.get(position)

        table?.let {
            // Even positions get the light background and odd ones the shaded one: position 3
            // gives 3 % 2 = 1, so isDark is true.
            if (position % 2 == 0) {
                holder.bind(it, false, callback)
            } else {
                holder.bind(it, true, callback)
            }
        }
        // These run even for a null entry, so a recycled row at that position still gets default
        // avatars, empty ratings and black names.
        setAvatar(table, holder)
        setLadderText(table,holder)
        setNameTextColor(table, holder)
    }


    private fun setAvatar(table: BaseTable?, holder: MainHallTablesViewHolder) {
        val firstPlayerAvatar = table?.whitePlayer?.getAvatar(Player.AvatarSize.MEDIUM)
        val firstPlayerAvatarImage = holder.binding.firstPlayerDescription.playerAvatar
        setImage(firstPlayerAvatar, firstPlayerAvatarImage)

        val secondPlayerAvatar = table?.blackPlayer?.getAvatar(Player.AvatarSize.MEDIUM)
        val secondPlayerAvatarImage = holder.binding.secondPlayerDescription.playerAvatar
        setImage(secondPlayerAvatar, secondPlayerAvatarImage)
    }

    private fun setImage(avatar: Bitmap?, playerAvatar: ImageView) {
        // Every call sets either the bitmap or the placeholder, so a recycled ImageView never
        // keeps the previous table's avatar.
        playerAvatar.background = null
        if (avatar != null) {
            playerAvatar.setImageBitmap(avatar)
        } else {
            val drawable=playerAvatar.context.resources.getDrawable(
                    R.drawable.ic_baseline_person_outline_24
            )
            playerAvatar.setImageDrawable(drawable)
        }

    }

    private fun setLadderText(table: BaseTable?, holder: MainHallTablesViewHolder) {
        val firstPlayerLadder = holder.binding.firstRating
        val secondPlayerLadder=holder.binding.secondRating
        setRatingNumber(firstPlayerLadder,table?.whitePlayerRating)
        setRatingNumber(secondPlayerLadder,table?.blackPlayerRating)

    }
    /**
     * Size and colour are set on every bind so recycled rows look alike, and a null rating leaves
     * the TextView empty.
     */
    private fun setRatingNumber(rating:TextView,ratingText:String?){
        rating.setTextSize(14f)
        rating.setTextColor(rating.context.resources.getColor(R.color.text_black))
        rating.text =ratingText
    }
    private fun setNameTextColor(table: BaseTable?, holder: MainHallTablesViewHolder) {
        val firstPlayer = table?.whitePlayer
        setPlayerNameColor(firstPlayer, holder.binding.firstPlayerDescription.playerName)
        val secondPlayer = table?.blackPlayer
        setPlayerNameColor(secondPlayer, holder.binding.secondPlayerDescription.playerName)

    }

    private fun setPlayerNameColor(player: Player?, playerName: TextView) {
        // Black is applied first, so a recycled row that showed a money player does not stay blue;
        // only players with isMoneyPlayer true turn blue.
        playerName.setTextColor(Color.BLACK)
        player?.let {
            if (it.isMoneyPlayer) {
                playerName.setTextColor(Color.BLUE)
            }
        }
    }
}
