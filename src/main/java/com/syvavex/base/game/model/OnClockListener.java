/*
 * Callbacks from Clock when a color's clock starts, ticks or stops.
 */
package com.syvavex.base.game.model;

public interface OnClockListener {
    void onClockActivated(Color color);

    void onClockTick(Color color);

    void onClockStoped();
}
