package com.syvavex.ginrummy.game;

/** A pile: the cards on one another in the frame's centre, each a little up from the one below. */
public class StackedCardsLayout extends CardsLayout {

    public StackedCardsLayout(float scale) {
        super(scale);
    }

    @Override
    public CardView.Position getPosition(CardView cardView) {
        int i = Math.max(0, cards.indexOf(cardView));
        return new CardView.Position(frame.centerX(), frame.centerY() + Math.min(i, 10) * 0.5f, getCardWidth(), getCardHeight(), 0);
    }
}
