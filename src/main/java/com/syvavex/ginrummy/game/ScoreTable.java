/*
 * Shows a two-player score table: a header with the rules text and both player names above a list
 * with one row per hand and a final total row. initView inflates the layout and attaches the list
 * adapter, and must run before clear, swapPlayers or reloadData, which all use what it creates.
 * reloadData rebuilds the rows from two GameState.Scores objects, and the adapter binds each
 * ScoreRow to a recycled ScoreViewRow.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.syvavex.ginrummy.game.model.GameState;
import com.lirina.ginrummy.R;
import com.lirina.ginrummy.databinding.ScoreTableViewBinding;

import java.util.ArrayList;

public class ScoreTable extends LinearLayout {

    private ScoreTableViewBinding binding;
    private Adapter listAdapter;

    public ScoreTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
        binding = ScoreTableViewBinding.inflate(LayoutInflater.from(getContext()), this, true);
        listAdapter = new Adapter(getContext());
        binding.list.setAdapter(listAdapter);
        binding.list.setClickable(false);
    }

    public void clear() {
        listAdapter.clear();
    }

    /**
     * Swaps only the two name labels; the score columns stay as they are.
     */
    public void swapPlayers()
    {
        String first = binding.fstPlayer.getText().toString();
        String second = binding.secPlayer.getText().toString();
        binding.fstPlayer.setText(second);
        binding.secPlayer.setText(first);
    }

    public void reloadData(String rules, GameState.Scores player1, GameState.Scores player2) {
        // With either player missing nothing is changed, so the previous contents remain.
        if (player1 == null || player2 == null )
            return;
        binding.rules.setText(rules);
        binding.fstPlayer.setText(player1.getPlayerName());
        binding.secPlayer.setText(player2.getPlayerName());

        listAdapter.clear();
        // Player 2's list is indexed by player 1's length, so it must be at least as long; hands
        // are numbered from 1.
        for (int i = 0; i < player1.getScores().size(); i++)
        {
            listAdapter.add(
                    new ScoreRow(
                            ScoreType.HAND,
                            i + 1,
                            player1.getScores().get(i),
                            player2.getScores().get(i))
            );
        }
        // The total row carries number 0, which getInfo ignores for TOTAL.
        listAdapter.add(new ScoreRow(ScoreType.TOTAL, 0, player1.getScoresSum(), player2.getScoresSum()));
        listAdapter.notifyDataSetChanged();
    }

    private class Adapter extends ArrayAdapter<ScoreRow> {

        public Adapter(Context context) {
            // Resource id 0 is never used to inflate, because getView is overridden.
            super(context, 0, new ArrayList<ScoreRow>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the root of score_table_row must be a ScoreViewRow for
            // these casts to hold.
            ScoreViewRow row = (ScoreViewRow) convertView;
            if (row == null) {
                row = (ScoreViewRow) LayoutInflater.from(getContext()).inflate(R.layout.score_table_row, parent, false);
            }
            ScoreRow rowData = getItem(position);
            row.setData(rowData.getInfo(), rowData.fstScore, rowData.secScore);
            return row;
        }
    }

    public class ScoreRow {
        private ScoreType type;
        private int num;
        private int fstScore;
        private int secScore;

        public ScoreRow(ScoreType type, int num, int fstScore, int secScore) {
            this.type = type;
            this.num = num;
            this.fstScore = fstScore;
            this.secScore = secScore;
        }

        public ScoreType getType() {
            return type;
        }

        public int getNum() {
            return num;
        }

        public int getFstScore() {
            return fstScore;
        }

        public int getSecScore() {
            return secScore;
        }

        public void setType(ScoreType type) {
            this.type = type;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public void setFstScore(int fstScore) {
            this.fstScore = fstScore;
        }

        public void setSecScore(int secScore) {
            this.secScore = secScore;
        }

        /**
         * First-column label, e.g. "Hand 3" for the third hand or "Total: " for the sum row.
         */
        public String getInfo() {
            switch (type) {
                case HAND:
                    return "Hand " + num;
                case TOTAL:
                    return "Total: ";
                default:
                    return "";
            }
        }
    }

    private enum ScoreType {
        TOTAL,
        HAND,
    }
}
