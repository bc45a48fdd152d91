/*
 * Callbacks for a table's game events. BaseGameState sends each listener the starts and ends of
 * matches and hands, and turn changes.
 */
package com.syvavex.base.game.model;

public interface OnGameStateChangedListener {
    void onGameStarted();

    void onGameFinished();

    void onRoundStarted();

    void onRoundFinished();

    void onTurnChanged(Color color);

    void onPhaseChanged();

    void onScoreChanged();

    void onOpponentLostConnection();

    void onOpponentReconnected();

    void onReject();

    void onConnectionProblemsStart();

    void onConnectionProblemsEnd();
}
