/*
 * Receives each new status message with its text size from BaseGameState.
 */
package com.syvavex.base.game.model;

public interface OnStatusMessageChangedListener {
    void onStatusMessageChanged(String message, float textSize);
}
