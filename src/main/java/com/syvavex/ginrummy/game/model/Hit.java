package com.syvavex.ginrummy.game.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One meld: a set (three or four cards of a rank) or a run (three or more cards in sequence in one suit; the ace
 * is low).
 */
public class Hit {
    private final List<Card> cards;
    private final boolean street;

    public Hit(List<Card> cards, boolean street) {
        this.cards = new ArrayList<>(cards);
        this.street = street;
    }

    public List<Card> getCards() {
        return cards;
    }

    /** A run rather than a set. */
    public boolean isStreet() {
        return street;
    }

    public int getScore() {
        return Card.getCardsSum(cards);
    }

    /**
     * Every meld the known cards can form, in a fixed order: sets by rank (each three of a four as well), then
     * runs by suit and first rank, shorter first.
     */
    public static List<Hit> getAllHits(List<Card> cards) {
        List<Hit> hits = new ArrayList<>();
        if (cards == null) return hits;
        for (Card.Rank rank : Card.Rank.values()) {
            List<Card> same = new ArrayList<>();
            for (Card.Suit suit : Card.Suit.values()) {
                Card card = new Card(suit, rank);
                if (cards.contains(card)) same.add(card);
            }
            if (same.size() >= 3) hits.add(new Hit(same, false));
            if (same.size() == 4) {
                for (int skip = 0; skip < 4; skip++) {
                    List<Card> three = new ArrayList<>(same);
                    three.remove(skip);
                    hits.add(new Hit(three, false));
                }
            }
        }
        for (Card.Suit suit : Card.Suit.values()) {
            Card.Rank[] ranks = Card.Rank.values();
            for (int start = 0; start < ranks.length; start++) {
                List<Card> run = new ArrayList<>();
                for (int r = start; r < ranks.length && cards.contains(new Card(suit, ranks[r])); r++) {
                    run.add(new Card(suit, ranks[r]));
                    if (run.size() >= 3) hits.add(new Hit(run, true));
                }
            }
        }
        return hits;
    }

    /**
     * Lays a card off onto the meld: when it extends a set of its rank or either end of a run of its suit, it joins
     * that meld and the owner's cards. Returns whether it fitted.
     */
    public static boolean changeHits(Meld meld, List<Card> meldOwnersCards, Card card) {
        if (meld == null || card == null || card.isUnknown()) return false;
        for (Hit hit : meld.getHits()) {
            if (hit.fits(card)) {
                hit.cards.add(card);
                hit.cards.sort(Comparator.comparing(Card::getRank));
                if (meldOwnersCards != null && !meldOwnersCards.contains(card)) {
                    try {
                        meldOwnersCards.add(card);
                    } catch (UnsupportedOperationException readOnly) {
                        // the owner's pile takes the card when the move comes back
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Whether the card would extend this meld. */
    public boolean fits(Card card) {
        if (cards.contains(card)) return false;
        if (!street) return card.getRank() == cards.get(0).getRank() && cards.size() < 4;
        if (card.getSuit() != cards.get(0).getSuit()) return false;
        int low = cards.get(0).getRank().ordinal(), high = cards.get(cards.size() - 1).getRank().ordinal();
        int r = card.getRank().ordinal();
        return r == low - 1 || r == high + 1;
    }

    boolean overlaps(Hit other) {
        for (Card card : cards) if (other.cards.contains(card)) return true;
        return false;
    }

    @Override
    public String toString() {
        return Card.toString(cards);
    }
}
