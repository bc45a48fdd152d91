package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

/** The border drawn where an empty pile lies; the second bitmap is its alternative look. */
public class PlaceholderSprite extends Sprite {
    private final Bitmap alternative;

    public PlaceholderSprite(GL10 gl, Bitmap bitmap, Bitmap alternative) {
        super(gl, bitmap, false, false);
        this.alternative = alternative;
    }
}
