package com.syvavex.ginrummy.game.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An arrangement of a hand: melds that share no card. Its score is the value its melds cover; what the hand holds
 * beyond that is deadwood. The index is its place in the list findMeldsLimit gives, which both players and the
 * server build alike, so it can travel over the wire.
 */
public class Meld {
    private final List<Hit> hits = new ArrayList<>();
    private int index = -1;

    public Meld() {
    }

    Meld(List<Hit> hits) {
        this.hits.addAll(hits);
    }

    public List<Hit> getHits() {
        return hits;
    }

    public int getScore() {
        int score = 0;
        for (Hit hit : hits) score += hit.getScore();
        return score;
    }

    public int getIndex() {
        return index;
    }

    /** No deadwood: the melds cover every card. */
    public boolean isGin(List<Card> cards) {
        return cards != null && !cards.isEmpty() && Card.getCardsSum(cards) == getScore();
    }

    /**
     * Every arrangement that leaves no meld out (no further meld fits beside its melds) and leaves at most limit
     * points of deadwood, in the order of the melds in hits.
     */
    public static List<Meld> findMeldsLimit(List<Hit> hits, int limit, int cardsSum) {
        List<Meld> all = new ArrayList<>();
        arrange(hits, 0, new ArrayList<>(), all);
        List<Meld> result = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            Meld meld = all.get(i);
            if (cardsSum - meld.getScore() <= limit) {
                meld.index = result.size();
                result.add(meld);
            }
        }
        return result;
    }

    /** The arrangements with the least deadwood. */
    public static List<Meld> findBestMeldsLimit(List<Meld> melds) {
        int best = Integer.MIN_VALUE;
        for (Meld meld : melds) best = Math.max(best, meld.getScore());
        List<Meld> result = new ArrayList<>();
        for (Meld meld : melds) if (meld.getScore() == best) result.add(meld);
        return result;
    }

    /** The first arrangement with the least deadwood, or an empty one. */
    public static Meld selectBestMeld(List<Meld> melds) {
        List<Meld> best = findBestMeldsLimit(melds);
        return best.isEmpty() ? new Meld() : best.get(0);
    }

    /** The arrangement with the least deadwood, whatever the knock limit. */
    public static Meld findBestMeld(List<Hit> hits) {
        return selectBestMeld(findMeldsLimit(hits, Integer.MAX_VALUE, 0));
    }

    /** Depth first over the melds in order: each maximal choice of melds that share no card. */
    private static void arrange(List<Hit> hits, int from, List<Hit> chosen, List<Meld> out) {
        boolean extended = false;
        for (int i = from; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            boolean free = true;
            for (Hit c : chosen) if (c.overlaps(hit)) free = false;
            if (!free) continue;
            extended = true;
            chosen.add(hit);
            arrange(hits, i + 1, chosen, out);
            chosen.remove(chosen.size() - 1);
        }
        if (!extended && isMaximal(hits, chosen)) out.add(new Meld(chosen));
    }

    private static boolean isMaximal(List<Hit> hits, List<Hit> chosen) {
        for (Hit hit : hits) {
            if (chosen.contains(hit)) continue;
            boolean free = true;
            for (Hit c : chosen) if (c.overlaps(hit)) free = false;
            if (free) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return hits.toString();
    }
}
