/*
 * Feeds each touch event to a double-tap detector, a scale detector and a velocity tracker, then
 * runs its own drag state over one listener. A single pointer that moves past the system touch
 * slop starts a drag, which ends on lift with its fling velocity or is cancelled by a second
 * pointer or a cancel event; a pinch gives at most one zoom step per touch sequence.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/** Turns the board's touches into gestures: double tap, drag (moves as deltas) and pinch zoom, in view coordinates. */
public class PinchZoomListener implements View.OnTouchListener {

    public interface OnGesturesListener {
        void onDoubleTap(float x, float y);

        void onDragStarted(float x, float y);

        void onDragMoved(float dx, float dy);

        void onDragCancelled();

        void onDragStoped(float x, float y, float velocityX, float velocityY);

        void onZoomIn(float x, float y);

        void onZoomOut(float x, float y);
    }

    private final int touchSlop;
    private final GestureDetector doubleTap;
    private final ScaleGestureDetector zoom;
    private OnGesturesListener listener;
    private VelocityTracker velocity;
    private float downX, downY, lastX, lastY;
    private boolean dragging, zoomed;

    public PinchZoomListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        doubleTap = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.onDoubleTap(e.getX(), e.getY());
                return true;
            }
        });
        zoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor must differ from 1 by at least 0.1: a factor of 1.05 returns
                // false, and a false return lets the detector keep accumulating from the last
                // accepted span, so a slow pinch still fires once it passes about 1.1.
                if (zoomed || listener == null || Math.abs(detector.getScaleFactor() - 1) < 0.1f) return false;
                // Later scale callbacks return early, so one pinch gives a single zoom step until
                // the next ACTION_DOWN clears the flag.
                zoomed = true;
                if (detector.getScaleFactor() > 1) listener.onZoomIn(detector.getFocusX(), detector.getFocusY());
                else listener.onZoomOut(detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setListener(OnGesturesListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        doubleTap.onTouchEvent(event);
        zoom.onTouchEvent(event);
        // Obtained on the first event after each release and recycled on ACTION_UP.
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                zoomed = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (dragging && listener != null) listener.onDragCancelled();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 || listener == null) break;
                // With a down at (100,100) and a slop of 16, a move to (110,105), about 11.2 away,
                // starts nothing; a move to (120,100), 20 away, starts the drag at the down point.
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    listener.onDragStarted(downX, downY);
                }
                // lastX and lastY follow every single-pointer move even before dragging, so in
                // that example the first delta is (10,-5).
                if (dragging) listener.onDragMoved(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Units of 1000 give pixels per second.
                velocity.computeCurrentVelocity(1000);
                if (dragging && listener != null)
                    listener.onDragStoped(event.getX(), event.getY(), velocity.getXVelocity(), velocity.getYVelocity());
                dragging = false;
                velocity.recycle();
                velocity = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging && listener != null) listener.onDragCancelled();
                dragging = false;
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
