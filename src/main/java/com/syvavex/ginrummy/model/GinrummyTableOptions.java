/*
 * Carries a gin rummy table's options over data streams. The base fields go first, then the game
 * type's ordinal as one byte, and they are read back in the same order.
 */
package com.syvavex.ginrummy.model;

import com.syvavex.base.model.TableOptions;
import com.syvavex.ginrummy.Ginrummy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A gin rummy table's options: the base options, then the game type. */
public class GinrummyTableOptions extends TableOptions {
    private static final long serialVersionUID = 1L;

    public Ginrummy.GameType gameType = Ginrummy.GameType.GIN;

    public GinrummyTableOptions() {
    }

    public GinrummyTableOptions(DataInputStream in) throws IOException {
        super(in);
        int type = in.readUnsignedByte();
        Ginrummy.GameType[] types = Ginrummy.GameType.values();
        // A byte past the last known type falls back to GIN instead of throwing.
        gameType = type < types.length ? types[type] : Ginrummy.GameType.GIN;
    }

    @Override
    public void writeToStream(DataOutputStream out) throws IOException {
        super.writeToStream(out);
        out.writeByte(gameType.ordinal());
    }
}
