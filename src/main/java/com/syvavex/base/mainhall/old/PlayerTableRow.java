/*
 * Shows one Player in a table row and keeps it for the list that owns the row. The row is built
 * empty, and initView inflates its content into it. setItem and getMoreInfoIcon both read the
 * binding, so initView has to be called before either of them.
 */
package com.syvavex.base.mainhall.old;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.syvavex.base.R;
import com.syvavex.base.databinding.ChatPlayersTableRowBinding;
import com.syvavex.base.model.Player;

/** One row of the players table: a player's name and rating, or "everyone" for no player. */
public class PlayerTableRow extends LinearLayout {
    private ChatPlayersTableRowBinding binding;
    private Player item;

    public PlayerTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
        binding = ChatPlayersTableRowBinding.inflate(LayoutInflater.from(getContext()), this, true);
    }

    public void setItem(Player player) {
        item = player;
        // A null player is the "everyone" row, with an empty rating.
        if (player == null) {
            binding.playerName.setText(R.string.char_everyone);
            binding.playerRating.setText("");
        } else {
            binding.playerName.setText(player.getName());
            binding.playerName.setTextColor(player.isMoneyPlayer() ? Color.BLUE : Color.BLACK);
            binding.playerRating.setText(String.valueOf(player.getRating()));
        }
    }

    /**
     * Returns the player last given to setItem, or null for the everyone row.
     */
    public Player getItem() {
        return item;
    }

    public View getMoreInfoIcon() {
        return binding.moreInfo;
    }
}
