/*
 * Holds a card's place on the board and moves it smoothly between places. setPosition either
 * copies the target at once or records copies of the start and end with a start time. isAnimating,
 * called for each frame, interpolates the live position by elapsed time and tells the listener
 * when the move ends. The live Position is one object kept for the view's life, so anyone holding
 * it sees every move.
 */
package com.syvavex.ginrummy.game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import com.syvavex.ginrummy.game.model.Card;

/** A card on the board: its card and where it lies, moving there in time when animated. Y points up. */
public class CardView {
    public static final int DEFAULT_WIDTH = 70;
    public static final int DEFAULT_HEIGHT = 100;
    /**
     * Animation length in milliseconds when none is given.
     */
    private static final int DEFAULT_DURATION = 300;

    /** A card's centre, size and angle. */
    public static class Position {
        /**
         * x and y are the centre, width and height the full size, and angle the rotation in
         * degrees that CardPainter passes to the GL rotation.
         */
        private float x, y, width, height, angle;

        public Position(float x, float y, float angle) {
            this(x, y, DEFAULT_WIDTH, DEFAULT_HEIGHT, angle);
        }

        public Position(float x, float y, float width, float height, float angle) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.angle = angle;
        }

        Position(Position other) {
            this(other.x, other.y, other.width, other.height, other.angle);
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getAngle() {
            return angle;
        }

        public void move(float dx, float dy) {
            x += dx;
            y += dy;
        }

        /**
         * Edges count as inside. At the default 70 by 100 size centred on (0,0), the point (35,
         * 50) is inside and (35.1, 0) is not.
         */
        public boolean containsPoint(float px, float py) {
            return Math.abs(px - x) <= width / 2 && Math.abs(py - y) <= height / 2;
        }

        public RectF getBoundingRect() {
            // Because Y points up, the RectF's top is greater than its bottom. A default card at
            // (0,0) gives left -35, top 50, right 35 and bottom -50.
            return new RectF(x - width / 2, y + height / 2, x + width / 2, y - height / 2);
        }

        public PointF getBottomLeftCorner() {
            return new PointF(x - width / 2, y - height / 2);
        }

        /**
         * Linear blend over t: 0 gives from, 1 gives to, and 0.5 gives the midpoint, so x going
         * from 0 to 100 is 50 at t 0.5. Angle is blended as a plain number, so going from 350 to
         * 10 turns back 340 degrees rather than forward 20.
         */
        void interpolate(Position from, Position to, float t) {
            x = from.x + (to.x - from.x) * t;
            y = from.y + (to.y - from.y) * t;
            width = from.width + (to.width - from.width) * t;
            height = from.height + (to.height - from.height) * t;
            angle = from.angle + (to.angle - from.angle) * t;
        }
    }

    private Card card;
    private final Position position;
    private Position from, to;
    private long start;
    private int duration;
    private AnimationListener animationListener;

    public CardView(Card card, float x, float y, float angle) {
        this.card = card;
        position = new Position(x, y, angle);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    /** The live position, which a drag moves in place. */
    public Position getPosition() {
        return position;
    }

    public void setPosition(Position target, boolean animate) {
        setPosition(target, animate, DEFAULT_DURATION, 0);
    }

    /** Moves the card to a copy of the target, at once or over the duration after the delay. */
    public void setPosition(Position target, boolean animate, int durationMs, int delayMs) {
        if (!animate) {
            // Clearing the end cancels any running animation, and the listener is not told of its
            // end.
            to = null;
            // Interpolating the target with itself at t 1 copies all five fields into the live
            // position.
            position.interpolate(target, target, 1);
            return;
        }
        // Both ends are copies, so a later change to the target or to the live position does not
        // shift the animation.
        from = new Position(position);
        to = new Position(target);
        // A delay puts the start in the future. Until then t clamps to 0 and the card stays where
        // it began.
        start = SystemClock.uptimeMillis() + delayMs;
        // At least 1 ms, so a zero duration never divides by zero. The card then jumps to the end
        // at the first check after the start.
        duration = Math.max(1, durationMs);
    }

    /** Brings the live position up to the time; true while the card is still on its way. */
    public boolean isAnimating() {
        if (to == null) return false;
        // For example, 150 ms into a 300 ms move gives t 0.5, and any time past the end clamps t
        // to 1.
        float t = Math.max(0, Math.min(1, (SystemClock.uptimeMillis() - start) / (float) duration));
        position.interpolate(from, to, t);
        if (t < 1) return true;
        // The end is cleared before the listener runs, so a new move the listener starts on this
        // card is not wiped out afterwards.
        to = null;
        if (animationListener != null) animationListener.onAnimationEnd();
        return false;
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }
}
