package com.syvavex.ginrummy.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A row of the score table: what the row is, and both players' points. */
public class ScoreViewRow extends LinearLayout {

    public ScoreViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(String info, int fstScore, int secScore) {
        ((TextView) getChildAt(0)).setText(info);
        ((TextView) getChildAt(1)).setText(String.valueOf(fstScore));
        ((TextView) getChildAt(2)).setText(String.valueOf(secScore));
    }
}
