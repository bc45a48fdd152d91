/*
 * Draws a bitmap as a textured quad through OpenGL ES 1.x fixed-function calls and slides it
 * between frames: an animated setFrame records a start and target frame, and each render first
 * calls isAnimating, which interpolates the current frame by elapsed uptime and tells the listener
 * when it ends. Its static helpers for uploading textures, building float buffers and drawing
 * quads are shared with GLTextView.
 */
package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/** A bitmap drawn as a textured quad in a frame (y up), moving to a new frame in time when animated. */
public class Sprite {
    /**
     * Length of a move in milliseconds of uptime.
     */
    private static final int DURATION = 300;
    private final Bitmap bitmap;
    private int texture;
    private RectF frame = new RectF(), from, to;
    private long start;
    private boolean visible = true;
    private AnimationListener animationListener;

    public Sprite(GL10 gl, Bitmap bitmap, boolean repeatX, boolean repeatY) {
        this.bitmap = bitmap;
    }

    public void setFrame(RectF frame) {
        setFrame(frame, false);
    }

    public void setFrame(RectF frame, boolean animate) {
        if (animate) {
            // The move starts from the current frame, which may itself be mid-animation.
            from = new RectF(this.frame);
            to = new RectF(frame);
            start = SystemClock.uptimeMillis();
        } else {
            to = null;
            this.frame = new RectF(frame);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public boolean isAnimating() {
        if (to == null) return false;
        // Halfway through, at 150 ms, t is 0.5 and a left edge going from 0 to 100 sits at 50.
        float t = Math.min(1, (SystemClock.uptimeMillis() - start) / (float) DURATION);
        frame.set(from.left + (to.left - from.left) * t, from.top + (to.top - from.top) * t,
                from.right + (to.right - from.right) * t, from.bottom + (to.bottom - from.bottom) * t);
        if (t < 1) return true;
        // Cleared before the listener runs, so a listener that starts another animated setFrame
        // keeps its new target.
        to = null;
        if (animationListener != null) animationListener.onAnimationEnd();
        return false;
    }

    protected Bitmap getBitmap() {
        return bitmap;
    }

    public void render(GL10 gl) {
        isAnimating();
        if (!visible) return;
        // Uploaded on the first visible render, when a GL context is at hand; the id is reused
        // afterwards.
        if (texture == 0) texture = loadTexture(gl, getBitmap());
        drawTexture(gl, texture, frame);
    }

    static int loadTexture(GL10 gl, Bitmap bitmap) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }

    static FloatBuffer buffer(float... values) {
        // OpenGL reads vertex data from native memory, hence a direct buffer in native byte order,
        // four bytes a float, rewound so drawing starts at the first value.
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    /** Quads are wound counter-clockwise in the y-up space, so culling keeps them. */
    static FloatBuffer quad(RectF r) {
        return buffer(r.left, r.bottom, r.right, r.bottom, r.right, r.top, r.left, r.top);
    }

    static void drawTexture(GL10 gl, int texture, RectF frame) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glColor4f(1, 1, 1, 1);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quad(frame));
        // Texture t = 0 is the bitmap's top row, so pairing it with the frame's top corners keeps
        // the image upright in y-up space.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffer(0, 1, 1, 1, 1, 0, 0, 0));
        // Four vertices as a fan make the two triangles of the quad.
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
