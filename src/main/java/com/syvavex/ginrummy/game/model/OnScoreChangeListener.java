package com.syvavex.ginrummy.game.model;

/** Told when a hand's scores are counted. */
public interface OnScoreChangeListener {
    void onScoreCountingComplete(Side side);
}
