/*
 * Checks the gin rummy meld logic on fixed hands written as card codes: Hit.getAllHits lists
 * candidate melds, Meld picks or filters arrangements from them, and results are compared with
 * deadwood worked out by hand. Each test builds its own cards, so no state is shared.
 */
package com.syvavex.ginrummy.game.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The gin rummy rules the game's melds rest on: arrangements, deadwood, the knock limit, gin and laying off. */
class MeldRulesTest {
    private fun cards(codes: String) = Card.parseCards(codes)

    @Test
    fun bestArrangementLeavesLeastDeadwood() {
        // 7C is in both the set of sevens and the run 5C-6C-7C: only one of them can have it.
        val hand = cards("7C7D7S5C6CKHQH2D3S9H")
        val best = Meld.findBestMeld(Hit.getAllHits(hand))
        // The cards sum to 66; the sevens set takes 21 and leaves 45, while the run would take 18
        // and leave 48.
        assertEquals(45, Card.getCardsSum(hand) - best.score)
        assertEquals(listOf("7C7D7S"), best.hits.map { it.toString() })
    }

    @Test
    fun knockLimitKeepsOnlyArrangementsWithinIt() {
        val hand = cards("7C7D7S5C6CKHQH2D3S9H")
        val sum = Card.getCardsSum(hand)
        // This hand's least deadwood is 45, above the limit of 10, so nothing is kept; the next
        // hand leaves only 2D.
        assertTrue(Meld.findMeldsLimit(Hit.getAllHits(hand), 10, sum).isEmpty())
        val within = Meld.findMeldsLimit(Hit.getAllHits(cards("7C7D7S4H5H6HJCQCKC2D")), 10, Card.getCardsSum(cards("7C7D7S4H5H6HJCQCKC2D")))
        assertEquals(1, within.size)
        assertEquals(0, within[0].index)
    }

    @Test
    fun ginOnlyWithoutDeadwood() {
        val gin = cards("7C7D7S4H5H6HJCQCKCAD")
        // AD stays unmelded, one point of deadwood, which is enough to deny gin.
        assertFalse(Meld.findBestMeld(Hit.getAllHits(gin)).isGin(gin))
        val full = cards("7C7D7S4H5H6HJCQCKC")
        assertTrue(Meld.findBestMeld(Hit.getAllHits(full)).isGin(full))
    }

    @Test
    fun layingOffExtendsRunEndsAndSetsOnly() {
        val meld = Meld.findBestMeld(Hit.getAllHits(cards("4H5H6H9S9D9C")))
        val owner = cards("4H5H6H9S9D9C").toMutableList()
        assertTrue(Hit.changeHits(meld, owner, Card.fromString("7H")))
        assertTrue(Hit.changeHits(meld, owner, Card.fromString("3H")))
        assertTrue(Hit.changeHits(meld, owner, Card.fromString("9H")))
        // The run is now 3H-7H and the set holds all four nines, so this 9H, TH and 7S fit
        // nothing, and owner grows from 6 only by the three accepted cards.
        assertFalse(Hit.changeHits(meld, owner, Card.fromString("9H")))
        assertFalse(Hit.changeHits(meld, owner, Card.fromString("TH")))
        assertFalse(Hit.changeHits(meld, owner, Card.fromString("7S")))
        assertEquals(9, owner.size)
    }
}
