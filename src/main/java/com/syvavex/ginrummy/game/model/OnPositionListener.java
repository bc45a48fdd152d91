package com.syvavex.ginrummy.game.model;

/** Told of the cards' movements, so that the board can show them. */
public interface OnPositionListener {
    void onCardMoved(GameState.PileType from, GameState.PileType to, Card src, Card dest);

    void onCenterCardsDiscard();

    void onFirstCardRecieved(Card card);

    void onDealRecieved();

    void onPileCardRecieved(Card card);

    void onNewRound();

    void onMyCardsRecieved();
}
