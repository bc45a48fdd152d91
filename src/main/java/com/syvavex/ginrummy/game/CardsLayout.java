package com.syvavex.ginrummy.game;

import android.graphics.PointF;
import android.graphics.RectF;

import com.syvavex.ginrummy.game.model.Card;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/** An area of the board where cards lie; each kind of area places its cards its own way. Y points up. */
public abstract class CardsLayout {
    protected final LinkedList<CardView> cards = new LinkedList<>();
    protected RectF frame = new RectF();
    protected float scale;
    private boolean visible = true;

    protected CardsLayout(float scale) {
        this.scale = scale;
    }

    /** Where the card lies in this area. */
    public abstract CardView.Position getPosition(CardView cardView);

    public LinkedList<CardView> getCards() {
        return cards;
    }

    public RectF getFrame() {
        return new RectF(frame);
    }

    public void setFrame(RectF frame) {
        this.frame = new RectF(frame);
    }

    public float getCardWidth() {
        return CardView.DEFAULT_WIDTH * scale;
    }

    public float getCardHeight() {
        return CardView.DEFAULT_HEIGHT * scale;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean contains(float x, float y) {
        return x >= frame.left && x <= frame.right && y <= frame.top && y >= frame.bottom;
    }

    public CardView getLast() {
        return cards.isEmpty() ? null : cards.getLast();
    }

    public PointF getCenter() {
        return new PointF(frame.centerX(), frame.centerY());
    }

    public void add(CardView cardView) {
        cards.add(cardView);
        relayout();
    }

    public void remove(CardView cardView) {
        cards.remove(cardView);
        relayout();
    }

    public void relayout() {
        relayout(false);
    }

    /** Moves every card to its place; sorted, known cards go by suit and rank. */
    public void relayout(boolean sort) {
        if (sort) cards.sort(Comparator.comparing((CardView v) -> v.getCard().isUnknown() ? -1 : v.getCard().getSuit().ordinal())
                .thenComparing(v -> v.getCard().isUnknown() ? -1 : v.getCard().getRank().ordinal()));
        for (CardView cardView : cards) cardView.setPosition(getPosition(cardView), true);
    }

    public void replaceAll(List<Card> newCards) {
        replaceAll(newCards, false);
    }

    /** Shows these cards, keeping the views of cards already here. */
    public void replaceAll(List<Card> newCards, boolean sort) {
        List<CardView> old = new ArrayList<>(cards);
        cards.clear();
        for (Card card : newCards) {
            CardView view = null;
            for (CardView v : old) if (v.getCard().equals(card)) view = v;
            if (view != null) old.remove(view);
            else view = new CardView(card, frame.centerX(), frame.centerY(), 0);
            cards.add(view);
        }
        relayout(sort);
    }

    /** The card's view, else a face-down one, else null. */
    public CardView find(Card card) {
        CardView unknown = null;
        for (CardView v : cards) {
            if (v.getCard().equals(card) && !v.getCard().isUnknown()) return v;
            if (unknown == null && v.getCard().isUnknown()) unknown = v;
        }
        return unknown;
    }

    /** The place among the cards of a card dropped at x. */
    public int getIndex(float x, float y) {
        int index = 0;
        for (CardView v : cards) if (getPosition(v).getX() < x) index++;
        return index;
    }
}
