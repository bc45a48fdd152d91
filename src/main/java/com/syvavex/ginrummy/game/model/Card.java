package com.syvavex.ginrummy.game.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playing card, written as two characters: rank (A, 2-9, T, J, Q, K) then suit (C, D, S, H). "##" is a card
 * whose face is not known here; every unknown card equals every other.
 */
public class Card implements Serializable {

    public enum Rank {
        ACE('A', 1), TWO('2', 2), THREE('3', 3), FOUR('4', 4), FIVE('5', 5), SIX('6', 6), SEVEN('7', 7),
        EIGHT('8', 8), NINE('9', 9), TEN('T', 10), JACK('J', 10), QUEEN('Q', 10), KING('K', 10);

        public final char code;
        /** The card's deadwood value: face cards count 10. */
        public final int value;

        Rank(char code, int value) {
            this.code = code;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static Rank fromCode(char code) {
            for (Rank r : values()) if (r.code == code) return r;
            throw new IllegalArgumentException("Unknown rank " + code);
        }
    }

    /** Hearts come last. */
    public enum Suit {
        CLUBS('C', "Clubs"), DIAMONDS('D', "Diamonds"), SPADES('S', "Spades"), HEARTS('H', "Hearts");

        public final char code;
        final String title;

        Suit(char code, String title) {
            this.code = code;
            this.title = title;
        }

        static Suit fromCode(char code) {
            for (Suit s : values()) if (s.code == code) return s;
            throw new IllegalArgumentException("Unknown suit " + code);
        }
    }

    public static final String UNKNOWN = "##";

    private final Suit suit;
    private final Rank rank;
    private boolean closed;
    private Object tag;

    /** A card whose face is not known. */
    public Card() {
        this(null, null);
    }

    public Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public static Card fromString(String code) {
        if (code == null || code.length() != 2 || UNKNOWN.equals(code)) return new Card();
        return new Card(Suit.fromCode(code.charAt(1)), Rank.fromCode(code.charAt(0)));
    }

    /** Two characters a card. */
    public static List<Card> parseCards(String codes) {
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i + 1 < codes.length(); i += 2) cards.add(fromString(codes.substring(i, i + 2)));
        return cards;
    }

    public static String toString(List<Card> cards) {
        StringBuilder sb = new StringBuilder();
        for (Card card : cards) sb.append(card);
        return sb.toString();
    }

    /** The deadwood value of the cards; unknown cards count nothing. */
    public static int getCardsSum(List<Card> cards) {
        int sum = 0;
        if (cards != null) for (Card card : cards) if (!card.isUnknown()) sum += card.rank.value;
        return sum;
    }

    public Rank getRank() {
        return rank;
    }

    public Suit getSuit() {
        return suit;
    }

    public boolean isUnknown() {
        return rank == null;
    }

    /** Face up: known and not turned down. */
    public boolean isOpen() {
        return !isUnknown() && !closed;
    }

    /** Turns a known card face down, as the opponent's hand holds it. */
    public void setClose() {
        closed = true;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** The card of the next rank in this suit (after the king, the ace). */
    public Card nextRankCard() {
        return new Card(suit, Rank.values()[(rank.ordinal() + 1) % Rank.values().length]);
    }

    /** The card of the previous rank in this suit (before the ace, the king). */
    public Card prevRankCard() {
        int count = Rank.values().length;
        return new Card(suit, Rank.values()[(rank.ordinal() + count - 1) % count]);
    }

    /** The card of this rank in the next suit (after hearts, clubs). */
    public Card nextSuitCard() {
        return new Card(Suit.values()[(suit.ordinal() + 1) % Suit.values().length], rank);
    }

    public String getFullName() {
        if (isUnknown()) return "?";
        String name = rank.name().charAt(0) + rank.name().substring(1).toLowerCase();
        return name + " of " + suit.title;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Card)) return false;
        Card other = (Card) o;
        return rank == other.rank && suit == other.suit;
    }

    @Override
    public int hashCode() {
        return isUnknown() ? 0 : rank.ordinal() * 4 + suit.ordinal() + 1;
    }

    @Override
    public String toString() {
        return isUnknown() ? UNKNOWN : "" + rank.code + suit.code;
    }
}
