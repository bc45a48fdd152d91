package com.syvavex.base.game.model;

/** The two sides' colors: the local player is black, the other side white. */
public enum Color {
    BLACK, WHITE;

    public Color reverse() {
        return this == BLACK ? WHITE : BLACK;
    }
}
