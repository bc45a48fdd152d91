package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

/** A sprite whose bitmap stretches to any frame. */
public class PatchSprite extends Sprite {

    public PatchSprite(GL10 gl, Bitmap bitmap, boolean repeatX, boolean repeatY) {
        super(gl, bitmap, repeatX, repeatY);
    }
}
