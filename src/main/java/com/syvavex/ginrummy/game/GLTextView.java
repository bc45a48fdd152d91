/*
 * Turns a string into an OpenGL texture and draws it: render lays the text out with a StaticLayout
 * into a bitmap the size of the frame, uploads it through Sprite.loadTexture and draws it with
 * Sprite.drawTexture. The texture is rebuilt only when the text differs from what was last drawn
 * or the frame has been set since; otherwise the cached texture is drawn again.
 */
package com.syvavex.ginrummy.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import javax.microedition.khronos.opengles.GL10;

/** Text drawn into a bitmap and shown as a texture in its frame (y up). */
public class GLTextView {
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private RectF frame = new RectF();
    private int texture;
    private String drawn;

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public void setFrame(RectF frame) {
        this.frame = new RectF(frame);
        drawn = null;
    }

    public void render(GL10 gl) {
        // In a y-up frame top lies above bottom, so height() is negative; the absolute values give
        // the bitmap's pixel size.
        int width = (int) Math.abs(frame.width()), height = (int) Math.abs(frame.height());
        if (width == 0 || height == 0) return;
        if (!text.equals(drawn)) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width).setAlignment(alignment).build()
                    .draw(new Canvas(bitmap));
            // The old texture is freed before its replacement is uploaded.
            if (texture != 0) gl.glDeleteTextures(1, new int[]{texture}, 0);
            texture = Sprite.loadTexture(gl, bitmap);
            bitmap.recycle();
            drawn = text;
        }
        Sprite.drawTexture(gl, texture, frame);
    }
}
