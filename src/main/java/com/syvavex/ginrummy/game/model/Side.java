package com.syvavex.ginrummy.game.model;

/** The two players of a gin rummy table: black is the player at this device, red the opponent. */
public enum Side {
    BLACK, RED
}
