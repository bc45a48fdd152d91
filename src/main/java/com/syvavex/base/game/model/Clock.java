/*
 * Tracks when each color's current move began and which color's clock is running. It ticks on the
 * main thread once per second for the active color. Each tick tells the listeners, then either
 * schedules the next tick or, once no time is left, runs the expiry callback and stops ticking.
 * Only the active color reports elapsed time.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

/** The move clocks of both colors: each move has the table's time per move, and the active clock ticks each second. */
public class Clock {
    private final int timePerMove;
    private final EnumMap<Color, Long> startedAt = new EnumMap<>(Color.class);
    private final List<OnClockListener> listeners = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Color activeClock;
    private Runnable onExpired;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that is still queued after stopClock does nothing.
            if (activeClock == null) return;
            for (OnClockListener listener : new LinkedList<>(listeners)) listener.onClockTick(activeClock);
            if (getRemainingTime(activeClock) > 0) handler.postDelayed(this, 1000);
            else if (onExpired != null) onExpired.run();
        }
    };

    public Clock(int timePerMove) {
        this.timePerMove = timePerMove;
    }

    void setOnExpired(Runnable onExpired) {
        this.onExpired = onExpired;
    }

    public Color getActiveClock() {
        return activeClock;
    }

    /** Starts the clock of the color; a restart gives it the whole time per move again. */
    public void startClock(Color color, boolean restart) {
        if (color == null) return;
        // Without restart, a color keeps its earlier start time. For example, with 30 seconds per
        // move, a color started 10 seconds ago and resumed without restart has 20 seconds left.
        if (restart || !startedAt.containsKey(color)) startedAt.put(color, System.currentTimeMillis());
        activeClock = color;
        // Removing the pending tick first keeps a single tick chain; the first tick comes one
        // second after the start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        for (OnClockListener listener : new LinkedList<>(listeners)) listener.onClockActivated(color);
    }

    public void stopClock() {
        activeClock = null;
        handler.removeCallbacks(tick);
        for (OnClockListener listener : new LinkedList<>(listeners)) listener.onClockStoped();
    }

    /** Seconds the color has used of its move. */
    public int getElapsedTime(Color color) {
        Long start = startedAt.get(color);
        // An inactive color reports 0 elapsed, so its remaining time reads as the full time per
        // move.
        return start == null || color != activeClock ? 0 : (int) ((System.currentTimeMillis() - start) / 1000);
    }

    public int getRemainingTime(Color color) {
        // Clamped at 0, so an overrun never reads as negative.
        return Math.max(0, timePerMove - getElapsedTime(color));
    }

    public void addOnClockListener(OnClockListener listener) {
        listeners.add(listener);
    }

    public void removeOnClockListener(OnClockListener listener) {
        listeners.remove(listener);
    }
}
