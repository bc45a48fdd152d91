package com.syvavex.base.model;

/**
 * A player in the game room.
 */
public class Player {

    /** Bits of the player's status flags. */
    public enum Flag {
        BADGUY(1), VIP(2), PROMO(4), MONEY(8), ANDRDEBUG(16), ADMIN(32), TD(64), TESTER(128);

        public final long value;

        Flag(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
