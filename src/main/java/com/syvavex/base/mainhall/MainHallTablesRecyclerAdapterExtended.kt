/*
 * Binds the same main-hall table rows through MainHallTablesViewHolderExtended, covering the
 * stripe, holder content, avatars and name colours, but writing no rating text. Unlike the plain
 * adapter, its helper methods read the shared binding field rather than taking the holder. Because
 * of that, onBindViewHolder must point the field at the current holder's binding before calling
 * them. The white player fills the first slot and the black player the second. A null entry skips
 * bind but still has its avatars and colours reset.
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

class MainHallTablesRecyclerAdapterExtended(
    private var tableList: List<BaseTable?>?,
    val callback: ((table: BaseTable) -> Unit)
) : RecyclerView.Adapter<MainHallTablesViewHolderExtended>() {

    override fun getItemCount() = tableList?.size ?: 0
    /**
     * Holds the binding of the row being worked on: onCreateViewHolder sets it to each new row,
     * onBindViewHolder repoints it, and setAvatar and setNameTextColor read it.
     */
    private lateinit var binding: MainHallTablesItemBinding
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainHallTablesViewHolderExtended {
        binding = MainHallTablesItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MainHallTablesViewHolderExtended(binding)
    }

    override fun onBindViewHolder(holder: MainHallTablesViewHolderExtended, position: Int) {
        val table = tableList!![position]
        // Needed because rows are inflated ahead of time and then recycled; without it the helpers
        // below would write into the last inflated row rather than the one at this position.
        binding = holder.binding
        table?.let {
            // Even positions are light and odd ones shaded: position 4 gives 4 % 2 = 0, so isDark
            // is false.
            if (position % 2 == 0) {
                holder.bind(it, false, callback)
            } else {
                holder.bind(it, true, callback)
            }
        }
        setAvatar(table)
        setNameTextColor(table)
    }
    private fun setAvatar(table: BaseTable?) {
        val firstPlayerAvatar = table?.whitePlayer?.getAvatar(Player.AvatarSize.MEDIUM)
        val firstPlayerAvatarImage = binding.firstPlayerDescription.playerAvatar
        setImage(firstPlayerAvatar, firstPlayerAvatarImage)

        val secondPlayerAvatar = table?.blackPlayer?.getAvatar(Player.AvatarSize.MEDIUM)
        val secondPlayerAvatarImage = binding.secondPlayerDescription.playerAvatar
        setImage(secondPlayerAvatar, secondPlayerAvatarImage)
    }

    private fun setImage(avatar: Bitmap?, playerAvatar: ImageView) {
        // Either the bitmap or the person placeholder is always set, so a recycled row loses the
        // previous avatar.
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
    private fun setNameTextColor(table: BaseTable?) {
        val firstPlayer = table?.whitePlayer
        setPlayerNameColor(firstPlayer, binding.firstPlayerDescription.playerName)
        val secondPlayer = table?.blackPlayer
        setPlayerNameColor(secondPlayer, binding.secondPlayerDescription.playerName)

    }

    private fun setPlayerNameColor(player: Player?, playerName: TextView) {
        // Reset to black on every bind before blue is applied for money players, so recycled rows
        // do not stay blue.
        playerName.setTextColor(Color.BLACK)
        player?.let {
            if (it.isMoneyPlayer) {
                playerName.setTextColor(Color.BLUE)
            }
        }
    }
}
