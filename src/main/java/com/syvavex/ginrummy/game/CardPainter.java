package com.syvavex.ginrummy.game;

import android.graphics.RectF;

import com.syvavex.ginrummy.game.model.Card;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the cards queued since the last frame, in order. Each card is a plain placeholder quad: its suit's colour,
 * lighter for a higher rank, and a grey back for a card face down.
 */
public class CardPainter {
    /** The deck's art: the assets folder of its borders. */
    public static class Texture {
        public final String folder;

        Texture(String folder) {
            this.folder = folder;
        }
    }

    private static final float[][] SUIT_COLORS = {{0.1f, 0.5f, 0.1f}, {0.9f, 0.5f, 0.1f}, {0.1f, 0.1f, 0.6f}, {0.8f, 0.1f, 0.1f}};
    private final Texture texture = new Texture("cards");
    private final List<CardView> queue = new ArrayList<>();

    public CardPainter(GL10 gl) {
    }

    public Texture getTexture() {
        return texture;
    }

    public void addCard(CardView card) {
        queue.add(card);
    }

    public void renderCards(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        for (CardView view : queue) {
            CardView.Position p = view.getPosition();
            Card card = view.getCard();
            gl.glPushMatrix();
            gl.glTranslatef(p.getX(), p.getY(), 0);
            gl.glRotatef(p.getAngle(), 0, 0, 1);
            gl.glTranslatef(-p.getX(), -p.getY(), 0);
            RectF r = p.getBoundingRect();
            gl.glColor4f(1, 1, 1, 1);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, Sprite.quad(r));
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            r.inset(3, -3);
            if (card == null || card.isUnknown()) {
                gl.glColor4f(0.5f, 0.5f, 0.55f, 1);
            } else {
                float[] c = SUIT_COLORS[card.getSuit().ordinal()];
                float light = card.getRank().ordinal() / 16f;
                gl.glColor4f(c[0] + (1 - c[0]) * light, c[1] + (1 - c[1]) * light, c[2] + (1 - c[2]) * light, 1);
            }
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, Sprite.quad(r));
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            gl.glPopMatrix();
        }
        gl.glColor4f(1, 1, 1, 1);
        queue.clear();
    }
}
