/*
 * Places a hand's cards in one row centred in the frame, one card width apart, or closer when that
 * row would be wider than the frame.
 */
package com.syvavex.ginrummy.game;

/** A hand: the cards side by side across the frame, overlapping when they do not fit. */
public class RegularCardsLayout extends CardsLayout {
    private boolean firstCardIsCrib;

    public RegularCardsLayout(float scale) {
        super(scale);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setFirstCardIsCrib(boolean firstCardIsCrib) {
        this.firstCardIsCrib = firstCardIsCrib;
    }

    public boolean hasUknownCard() {
        for (CardView v : cards) if (v.getCard().isUnknown()) return true;
        return false;
    }

    @Override
    public CardView.Position getPosition(CardView cardView) {
        int n = cards.size(), i = Math.max(0, cards.indexOf(cardView));
        // With card width 100 and frame width 500, five cards step 100 and fill the frame exactly;
        // nine step 400/8 = 50 and overlap.
        float w = getCardWidth(), step = n <= 1 ? 0 : Math.min(w, (frame.width() - w) / (n - 1));
        float left = frame.centerX() - (step * (n - 1) + w) / 2;
        return new CardView.Position(left + w / 2 + step * i, frame.centerY(), w, getCardHeight(), 0);
    }
}
