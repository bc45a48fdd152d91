/*
 * A text view that watches one game state and shows itself while the opponent's connection is
 * lost. It becomes visible on onOpponentLostConnection and hides again on reconnection or when the
 * game finishes. It ignores every other event.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;

/** Shown over the board while the opponent has lost the connection, and gone when the opponent is back. */
public class ReconnectionDialogView extends TextView implements OnGameStateChangedListener {
    private BaseGameState state;

    public ReconnectionDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the text and starts hidden, so the view appears only after a lost-connection event.
     */
    public void initView() {
        setText(R.string.opponent_lost_connection);
        setVisibility(View.GONE);
    }

    public void setState(BaseGameState state) {
        // Detaches from the previous state first, so an earlier state's events can no longer
        // toggle this view.
        if (this.state != null) this.state.removeOnGameStateChangedListener(this);
        this.state = state;
        // The new state must be non-null.
        state.addOnGameStateChangedListener(this);
    }

    @Override
    public void onOpponentLostConnection() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onOpponentReconnected() {
        setVisibility(View.GONE);
    }

    @Override
    public void onGameFinished() {
        setVisibility(View.GONE);
    }

    @Override
    public void onGameStarted() {}

    @Override
    public void onRoundStarted() {}

    @Override
    public void onRoundFinished() {}

    @Override
    public void onTurnChanged(Color color) {}

    @Override
    public void onPhaseChanged() {}

    @Override
    public void onScoreChanged() {}

    @Override
    public void onReject() {}

    @Override
    public void onConnectionProblemsStart() {}

    @Override
    public void onConnectionProblemsEnd() {}
}
