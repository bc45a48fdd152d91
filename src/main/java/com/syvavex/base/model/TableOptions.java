package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A table's options, as the table packets carry them. A game adds its own options in a subclass, which reads and
 * writes them after these.
 */
public class TableOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public int cost;
    /** Seconds per move. */
    public int timePerMove = 30;
    public boolean noWatchers;
    public boolean ladder;
    public boolean inviteOnly;
    public boolean ratingGame = true;
    public int maxPoints = 100;

    public TableOptions() {
    }

    public TableOptions(DataInputStream in) throws IOException {
        cost = in.readInt();
        timePerMove = in.readShort();
        noWatchers = in.readBoolean();
        ladder = in.readBoolean();
        inviteOnly = in.readBoolean();
        ratingGame = in.readBoolean();
        maxPoints = in.readShort();
    }

    public void writeToStream(DataOutputStream out) throws IOException {
        out.writeInt(cost);
        out.writeShort(timePerMove);
        out.writeBoolean(noWatchers);
        out.writeBoolean(ladder);
        out.writeBoolean(inviteOnly);
        out.writeBoolean(ratingGame);
        out.writeShort(maxPoints);
    }

    public static class Builder {
        public TableOptions create() {
            return new TableOptions();
        }
    }
}
