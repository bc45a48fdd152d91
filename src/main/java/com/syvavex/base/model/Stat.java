package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A player's statistics as the STAT packet carries them: rating, games won, lost and drawn, status flags and
 * ticket balance.
 */
public class Stat implements Serializable {
    public final int rating;
    public final int won;
    public final int lost;
    public final int drawn;
    public final long flags;
    public final float ticketBalance;

    public Stat(DataInputStream in) throws IOException {
        rating = in.readInt();
        won = in.readInt();
        lost = in.readInt();
        drawn = in.readInt();
        flags = in.readLong();
        ticketBalance = in.readFloat();
    }
}
