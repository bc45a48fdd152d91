package com.syvavex.ginrummy.game.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The cards of one place on the table: a hand, the stock or the discard pile. */
public class Pile {
    private final List<Card> cards = new ArrayList<>();

    /** Takes a copy of the cards. */
    public void replaceAll(List<Card> newCards) {
        cards.clear();
        cards.addAll(newCards);
    }

    public void clear() {
        cards.clear();
    }

    public boolean add(Card card) {
        return card != null && cards.add(card);
    }

    public boolean remove(Card card) {
        return card != null && cards.remove(card);
    }

    public void addAll(List<Card> more) {
        cards.addAll(more);
    }

    public int size() {
        return cards.size();
    }

    public Card get(int index) {
        return cards.get(index);
    }

    public List<Card> getCards() {
        return Collections.unmodifiableList(cards);
    }

    public boolean containsCard(Card card) {
        return cards.contains(card);
    }

    /** Whether any card lies face up. */
    public boolean hasOpen() {
        for (Card card : cards) if (card.isOpen()) return true;
        return false;
    }

    /** Takes the first card off. */
    public Card popFirst() {
        return cards.isEmpty() ? null : cards.remove(0);
    }

    @Override
    public String toString() {
        return Card.toString(cards);
    }
}
