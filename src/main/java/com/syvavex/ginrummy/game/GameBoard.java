/*
 * Draws a gin rummy table with OpenGL ES 1.x: the opponent's hand, the player's hand, the center
 * pile, the stock pile, text labels and an arrow for the last move. It also turns touch gestures
 * into moves. The inner Renderer creates the four card layouts in onSurfaceCreated and sets
 * initialized in onSurfaceChanged, so most entry points return early until then. Game-state
 * callbacks and gesture callbacks change the layouts under renderer.drawLock, which onDrawFrame
 * also holds, and then call requestRender because frames are drawn only on demand. A drag is
 * recorded by onDragStarted, detached on the first onDragMoved, and finished or reverted in
 * stopDraggingCard, which also calls into GameState. The switch to the SHOW layout is posted to
 * the main thread one second after it is requested.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.util.AttributeSet;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.ginrummy.GinrummyApplication;
import com.syvavex.ginrummy.game.model.Card;
import com.syvavex.ginrummy.game.model.GameState;
import com.syvavex.ginrummy.game.model.GameState.PileType;
import com.syvavex.ginrummy.game.model.Hit;
import com.syvavex.ginrummy.game.model.Meld;
import com.syvavex.ginrummy.game.model.OnPositionListener;
import com.syvavex.ginrummy.game.model.OnScoreChangeListener;
import com.syvavex.ginrummy.game.model.Side;
import com.syvavex.ginrummy.model.Table;
import com.lirina.ginrummy.R;
import com.sebbia.utils.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static com.sebbia.utils.DIPConvertor.dptopx;

/**
 * The GLSurfaceView which presents the gin rummy game to the user and allows for user interaction.
 */
public class GameBoard extends GLSurfaceView implements PinchZoomListener.OnGesturesListener,
        OnGameStateChangedListener, OnPositionListener, OnScoreChangeListener {
    /**
     * Bound to the main looper; startShow uses it to run the SHOW-phase relayout on the main
     * thread after a delay.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by stopDraggingCard when a knock leaves several meld arrangements to choose from. While
     * it is set, onDrawFrame draws highlightsMy even in the PLAY phase. meldSelected and
     * onNewRound clear it.
     */
    private boolean chooseMelds = false;
    /**
     * While true, onDoubleTap and onDragStarted ignore input. It is set together with chooseMelds,
     * and only meldSelected clears it.
     */
    private boolean lockMoves = false;
    /**
     * Created in onSurfaceCreated. In the PLAY layout it is placed one stock-card width plus
     * cardCorner to the right of the stock pile.
     */
    private GLTextView cribLabel;

    /**
     * The listener notified when {@link GLSurfaceView} is ready to be used.
     */
    public interface OnInitializedListener {
        /**
         * Called at the end of every onSurfaceChanged, including repeated ones after the surface
         * is resized or recreated.
         */
        void onOpenglFinishedInitialization();
    }

    /**
     * onCardsShow fires once the SHOW layout is applied (from startShow, from onGameStarted in
     * SHOW, and from onSurfaceChanged in SHOW). onCardsShowEnded fires from onNewRound.
     */
    public interface OnCardsShowListener {
        void onCardsShow();

        void onCardsShowEnded();
    }

    public interface OnSeveralMeldsListener {
        /**
         * Receives the candidate arrangements for a knock that has more than one, the card dropped
         * on the stock pile, and Card.getCardsSum of the remaining hand. The receiver is expected
         * to end the choice with meldSelected().
         */
        void onSeveralMelds(List<Meld> melds, Card cardToThrow, int score);
    }

    /**
     * One sprite per move direction between the two piles and the two hands. CSArrow and PSArrow
     * load the same image, and CNArrow and PNArrow load the other one. Each constant holds a GL
     * sprite, so init must run with the current GL context before rendering does anything. Until
     * then the sprite is null and render and setVisible do nothing.
     */
    private enum Arrow {
        CSArrow("CS_arrow.png"),
        PSArrow("CS_arrow.png"),
        CNArrow("CN_arrow.png"),
        PNArrow("CN_arrow.png");

        private String fileName;
        private float angle = 0;
        private PatchSprite sprite;
        private float centerX = 0;
        private float centerY = 0;

        Arrow(String name) {
            fileName = name;
        }

        /**
         * Loads the asset bitmap into a hidden PatchSprite. Any failure is rethrown unchecked,
         * which stops onSurfaceCreated.
         */
        public void init(GL10 gl) {
            try (InputStream in = BaseApplication.getInstance().getAssets().open(fileName)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                sprite = new PatchSprite(gl, bitmap, false, false);
                sprite.setVisible(false);
            } catch (Exception e) {
                throw new RuntimeException("Cannot load " + fileName, e);
            }
        }

        /**
         * PNArrow and PSArrow are rotated about their stored center. glRotatef(-angle, 0, 0, -1)
         * equals a rotation by +angle about +z, which is counter-clockwise on this y-up screen, so
         * 30 turns the arrow 30 degrees counter-clockwise. The push/pop keeps the rotation from
         * affecting anything drawn later.
         */
        public void render(GL10 gl) {
            if (sprite != null) {
                if (this == PNArrow || this == PSArrow) {
                    gl.glPushMatrix();
                    gl.glTranslatef(centerX, centerY, 0);
                    gl.glRotatef(-angle, 0, 0, -1);
                    gl.glTranslatef(-centerX, -centerY, 0);
                }
                sprite.render(gl);
                if (this == PNArrow || this == PSArrow) {
                    gl.glPopMatrix();
                }
            }
        }

        /**
         * Angle in degrees, as computed by setArrowsFrames from asin.
         */
        public void setAngle(float angle) {
            this.angle = angle;
        }

        /**
         * Pivot for the rotation in render, in view pixels; setArrowsFrames sets it to the
         * midpoint of the arrow's two end points.
         */
        public void setCenter(float x, float y) {
            centerX = x;
            centerY = y;
        }

        public PatchSprite getSprite() {
            return sprite;
        }

        public void setVisible(boolean x) {
            if (sprite != null)
                sprite.setVisible(x);
        }

        /**
         * Hides every loaded arrow. setArrowsVisibility calls it before turning on at most one
         * arrow, and onDealRecieved calls it before the show phase.
         */
        public static void changeVisibleToFalse() {
            for (int i = 0; i < Arrow.values().length; i++) {
                Arrow arrow = Arrow.values()[i];
                if (arrow.getSprite() != null)
                    arrow.getSprite().setVisible(false);
            }
        }
    }

    /**
     * Handles rendering of the game board
     */
    private class Renderer implements GLSurfaceView.Renderer {
        /**
         * Shows the stock pile's size. Every path that changes the stock sets the text again, and
         * the frame keeps it in the lower third of the stock pile's frame.
         */
        public GLTextView cardsLeft;
        /**
         * Rendered only while the center pile is empty and showCenterCardsBorder is true, centered
         * on the placeholder.
         */
        private GLTextView discardTextView;

        /**
         * Holds the text built by setGameRulesMes. It is drawn only when showLine is false, that
         * is, outside the SHOW layout.
         */
        private GLTextView gameInfoView;
        /**
         * True after refreshCardsLayout applied the SHOW layout. It decides whether his cards are
         * painted separately under the separator and highlights, and whether refresh and layout
         * calls pass true as their flag.
         */
        private boolean showLine = false;
        /**
         * False in SHOW, where the center pile is hidden, so no empty-pile placeholder is drawn
         * there.
         */
        private boolean showCenterCardsBorder = true;
        /**
         * Collects card views through addCard and draws the collected batch in renderCards. It is
         * created once per GL surface in onSurfaceCreated.
         */
        private CardPainter cardPainter;
        /**
         * Set by onSurfaceChanged. Touch handlers use viewHeight - y to turn screen y, which grows
         * downward, into the projection's y, which grows upward.
         */
        private int viewWidth;
        private int viewHeight;
        /**
         * Set only after onSurfaceChanged has laid out once. Callbacks that need the layouts check
         * it.
         */
        private boolean initialized;

        /**
         * Colors of the four 1dp stripes drawn at mid-height in the SHOW layout, from the top
         * stripe downward.
         */
        private final int[] lineColors =
                {android.graphics.Color.rgb(3, 74, 3), android.graphics.Color.rgb(4, 104, 4),
                        android.graphics.Color.rgb(5, 119, 5), android.graphics.Color.rgb(161, 224, 105)};
        /**
         * Reset at the start of each frame and set again if that frame drew any animating card.
         * Gesture handlers read it to ignore input while cards are moving.
         */
        private boolean anyCardAnimating = false;
        /**
         * A fair lock, so waiting threads get it in arrival order. It keeps the GL thread's
         * drawing apart from layout changes made by UI and game callbacks. It is reentrant, so a
         * holder can call refresh or setGameRulesMes, which lock it again.
         */
        private ReentrantLock drawLock;

        /**
         * To avoid excessive memory allocation each time onDrawFrame is called we cache this list
         * of cards between calls.
         */
        private ArrayList<CardView> cards;

        /**
         * Constructs the Renderer.
         */
        public Renderer() {
            super();
            // The list is reused by onDrawFrame, which clears it on every frame.
            cards = new ArrayList<CardView>(16);
            drawLock = new ReentrantLock(true);
        }

        /**
         * Draws a solid rectangle as two triangles with texturing turned off and restores
         * texturing afterwards. Back faces are culled (onSurfaceCreated), so the triangles are
         * visible only when rect.top is above rect.bottom in this y-up space. Each vertex gets the
         * same color, scaled from 0–255 to 0–1: argb(153, 107, 190, 255) becomes alpha 0.6, red
         * about 0.42, green about 0.75 and blue 1.0.
         */
        public void drawLine(GL10 gl, RectF rect, int color) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            // vertices
            float[] vertices =
                    {rect.left, rect.top,
                            rect.left, rect.bottom,
                            rect.right, rect.top,
                            rect.right, rect.bottom,
                            rect.right, rect.top,
                            rect.left, rect.bottom
                    };
            // GL pointer calls need a direct buffer in native byte order. Its capacity of 384
            // bytes is 96 floats, more than the 12 that are written.
            FloatBuffer fb = ByteBuffer.allocateDirect(384).order(ByteOrder.nativeOrder()).asFloatBuffer();
            fb.put(vertices);

            // colour
            float[] colours = new float[24];
            for (int i = 0; i < 6; i++) {
                int start = i * 4;
                colours[start] = (float) android.graphics.Color.red(color) / 255;
                colours[start + 1] = (float) android.graphics.Color.green(color) / 255;
                colours[start + 2] = (float) android.graphics.Color.blue(color) / 255;
                colours[start + 3] = (float) android.graphics.Color.alpha(color) / 255;
            }

            FloatBuffer cb = ByteBuffer.allocateDirect(768).order(ByteOrder.nativeOrder()).asFloatBuffer();
            cb.put(colours);

            // put() moved the position to the end. Rewinding makes GL read the data from index 0.
            fb.rewind();
            cb.rewind();
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, fb);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, cb);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 12);
            fb.rewind();
            cb.rewind();

            // Puts back the client state onSurfaceCreated set up, so the card painter's textured
            // draws still get texture coordinates.
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }

        // rendering method
        @Override
        public void onDrawFrame(GL10 gl) {
            anyCardAnimating = false;
            drawLock.lock();

            boolean doChangeCardsLayout = false;
            // Meld highlights are drawn unless the player's settings turn them off. This flag does
            // not affect the highlight shown while choosing among melds.
            boolean markMeld = !SettingPreferences.Companion.getInstance().getDontMarkMeld();
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            /* Game rules are drawn unless the separating line of the show phase is displayed */
            if (!showLine) {
                gameInfoView.render(gl);
            }
            /* Arrows showing where the last card was moved */
            if (!SettingPreferences.Companion.getInstance().getDontShowArrow()) {
                for (int i = 0; i < Arrow.values().length; i++) {
                    Arrow ar = Arrow.values()[i];
                    ar.render(gl);
                }
            }
            /* Placeholder border and label for the empty discard pile */
            if (centerCards.getCards().isEmpty() && showCenterCardsBorder) {

                // The placeholder is one card wide, centered horizontally on the center pile's
                // frame, and as tall as that frame.
                RectF rf = centerCards.getFrame();
                cardsPlaceholder.setFrame(new RectF(rf.centerX() - (centerCards.getCardWidth() / 2.0F),
                        rf.top,
                        rf.centerX() + (centerCards.getCardWidth() / 2.0F),
                        rf.bottom));
                cardsPlaceholder.render(gl);
                discardTextView.render(gl);
            }
            /* Collect the cards to draw: his, mine, center and stock cards */
            cards.clear();
            // His cards are flushed in their own batch, so the highlights and separator drawn next
            // sit over them but under my cards, which are painted afterwards.
            if (showLine) {//His cards are rendered first so the highlight lines are drawn above them
                for (CardView card : hisCards.getCards()) {
                    cardPainter.addCard(card);
                }
                cardPainter.renderCards(gl);
                if (markMeld) {
                    for (RectF meld : highlightsHis) {
                        drawLine(gl, meld, android.graphics.Color.argb(153, 107, 190, 255));
                    }
                }
                // Fills the area from the bottom of the view up to 4dp above mid-height with a
                // solid green behind my half of the table.
                drawLine(gl, new RectF(0, viewHeight / 2 + dptopx(4), viewWidth, 0),
                        android.graphics.Color.rgb(57, 121, 41));
                // Four 1dp stripes stepping down from the band at mid-height + 2dp to mid-height +
                // 1dp. Together they cover mid-height − 2dp to mid-height + 2dp.
                RectF line = new RectF();
                line.top = viewHeight / 2 + dptopx(2);
                line.left = 0;
                line.right = viewWidth;
                line.bottom = viewHeight / 2 + dptopx(1);
                for (int i = 0; i < 4; i++) {
                    drawLine(gl, line, lineColors[i]);
                    line.top -= dptopx(1);
                    line.bottom -= dptopx(1);
                }
            } else {
                // Outside SHOW, his cards join the shared list, so animating ones can be moved on
                // top of the other piles' cards.
                for (CardView card : hisCards.getCards()) {
                    cards.add(card);
                }
            }
            for (CardView card : myCards.getCards()) {
                cards.add(card);
            }

            if (centerCards.isVisible()) {
                for (CardView card : centerCards.getCards()) {
                    cards.add(card);
                }
            }
            if (stockCards.isVisible()) {
                for (int i = 0; i < stockCards.getCards().size(); i++) {
                    cards.add(stockCards.getCards().get(i));
                }
            }
            // animating cards are moved to the end so they are drawn on top
            int i = 0;
            int moved = 0;
            for (; i < cards.size() - moved; i++) {
                CardView card = cards.get(i);
                if (card.isAnimating()) {
                    cards.remove(i);
                    cards.add(card);
                    i--;
                    moved++;
                    doChangeCardsLayout = true;
                }
            }
            // The dragged card goes last of all, so it is painted above the animating cards.
            if (cardBeingDragged != null) {
                cards.remove(cardBeingDragged);
                cards.add(cardBeingDragged);
            }
            for (CardView card : cards) {
                cardPainter.addCard(card);
            }
            cardPainter.renderCards(gl);
            if (!showLine) cardsLeft.render(gl);
            // My highlights are drawn in SHOW when marking is on, and always while the player
            // chooses among melds.
            if ((showLine && markMeld) || chooseMelds) {
                for (RectF meld : highlightsMy) {
                    drawLine(gl, meld, android.graphics.Color.argb(153, 107, 190, 255));
                }
            }

            // In when-dirty mode, another frame is drawn only if requested. While any card is
            // animating, each frame requests the next one.
            if (doChangeCardsLayout) {
                anyCardAnimating = true;
                requestRender();
            }
            drawLock.unlock();
        }

        /**
         * Rebuilds the four layouts' frames for the current phase in view pixels, with top above
         * bottom because y grows upward. With no state or a phase other than PLAY or SHOW, the
         * frames and flags stay as they are. The relayout calls at the end of each branch move the
         * cards to their new slots.
         */
        private void refreshCardsLayout(int width, int height) {
            int cardCorner = dptopx(4);
            int leftPanelWidth = UIDimensions.leftPanelWidth;
            float statusLineHeight = UIDimensions.statusLineHeight;
            float coef = (height - statusLineHeight);
            if (getState() != null) {
                switch (getState().getPhase()) {
                    case PLAY:
                        showLine = false;
                        showCenterCardsBorder = true;
                        Log.d("Phase PLAY");
                        Log.d("Show line " + showLine);
                        /* Vertical space between the rows of cards */
                        float space = ((coef - (CardView.DEFAULT_HEIGHT * 2.9f)) / 4.0F);
                        myCards.setFrame(new RectF(leftPanelWidth / 3,
                                        space + statusLineHeight + myCards.getCardHeight(),
                                        width - (leftPanelWidth / 3),
                                        space + statusLineHeight));
                        RectF frame = myCards.getFrame();
                        frame.top += space + centerCards.getCardHeight();
                        frame.bottom += space + centerCards.getCardHeight();
                        centerCards.setFrame(frame);
                        // His hand is drawn at half scale in a strip as wide as
                        // UIDimensions.leftPanelWidth at the top-right corner, inset by cardCorner
                        // from the top and right edges.
                        hisCards.setScale(0.5f);
                        frame = myCards.getFrame();
                        frame.top = height - cardCorner;
                        frame.bottom = frame.top - hisCards.getCardHeight();
                        frame.left = width - leftPanelWidth;
                        frame.right = width - cardCorner;
                        hisCards.setFrame(frame);
                        // The center pile sits at the left, just after leftPanelWidth +
                        // cardCorner, with its top level with the top of his hand.
                        centerCards.setFrame(
                                new RectF(leftPanelWidth + cardCorner,
                                        frame.top,
                                        leftPanelWidth + stockCards.getCardWidth(),
                                        frame.top - stockCards.getCardHeight()));
                        // The stock pile sits a third of a card height lower than the center pile,
                        // and a quarter card width plus cardCorner to its right.
                        frame = centerCards.getFrame();
                        frame.top -= centerCards.getCardHeight() / 3.0F;
                        frame.bottom = frame.top - stockCards.getCardHeight();
                        frame.left = centerCards.getFrame().right + (centerCards.getCardWidth() / 4.0F) + cardCorner;
                        frame.right = frame.left + stockCards.getCardWidth();
                        stockCards.setFrame(frame);
                        // When this device's player is playing, the bottom of their hand moves
                        // down to cardCorner above the view's bottom, instead of sitting just
                        // above the status line.
                        if (getState().imPlaying()) {
                            myCards.setFrame(new RectF(leftPanelWidth / 3,
                                    statusLineHeight + myCards.getCardHeight() + space, width - (leftPanelWidth / 3), cardCorner));
                        }
                        myCards.setFirstCardIsCrib(false);
                        hisCards.setFirstCardIsCrib(false);
                        // The crib label goes in a frame shifted right by one stock width plus
                        // cardCorner, 8dp to 20dp above that frame's bottom edge.
                        frame = stockCards.getFrame();
                        float shift = frame.width() + cardCorner;
                        frame.left += shift;
                        frame.right += shift;
                        cribLabel.setFrame(new RectF(frame.left - dptopx(4),
                                frame.bottom + dptopx(20),
                                frame.right - dptopx(4),
                                frame.bottom + dptopx(8)));
                        stockCards.setVisible(true);
                        centerCards.setVisible(true);

                        // Same placement as in onSurfaceChanged: the count covers the lower third
                        // of the stock pile's frame.
                        frame = stockCards.getFrame();
                        RectF cardsLeftFrame = new RectF(frame);
                        cardsLeftFrame.top -= ((stockCards.getCardHeight() / 3.0F) * 2.0F);
                        cardsLeft.setFrame(cardsLeftFrame);

                        // A 40dp band that starts 6dp below the center pile and runs from the
                        // center pile's left edge to the stock pile's left edge.
                        gameInfoView.setFrame(new RectF(centerCards.getFrame().left, centerCards.getFrame().bottom - dptopx(6), stockCards.getFrame().left, centerCards.getFrame().bottom - dptopx(6) - dptopx(40)));
                        RectF discardRect = centerCards.getFrame();
                        discardTextView.setFrame(new RectF(discardRect.centerX() - centerCards.getCardWidth() / 2.0F,
                                discardRect.centerY() + dptopx(9), discardRect.centerX() + centerCards.getCardWidth() / 2.0F,
                                discardRect.centerY() - dptopx(9)));
                        // Needs the stock, center and his-hand frames set just above, and the
                        // arrow sprites already loaded by onSurfaceCreated.
                        setArrowsFrames();
                        myCards.relayout();
                        hisCards.relayout();
                        centerCards.relayout();
                        stockCards.relayout();
                        break;
                    // SHOW hides both piles and gives them empty frames. My hand takes the lower
                    // half of the view, and his hand, now at full scale, takes the upper half.
                    case SHOW:
                        Log.d("Phase SHOW");
                        showCenterCardsBorder = false;
                        showLine = true;
                        Log.d("Show line " + showLine);
                        stockCards.setFrame(new RectF());
                        centerCards.setFrame(new RectF());
                        stockCards.setVisible(false);
                        centerCards.setVisible(false);
                        myCards.setFrame(new RectF(leftPanelWidth / 3,
                                (height / 2) - (cardCorner * 2) - statusLineHeight,
                                width - leftPanelWidth - dptopx(1),
                                cardCorner));
                        hisCards.setScale(1.0F);
                        hisCards.setFrame(new RectF(leftPanelWidth / 3,
                                height - cardCorner, width - leftPanelWidth - dptopx(1),
                                (height / 2) + cardCorner));
                        hisCards.relayout();
                        myCards.relayout();
                        centerCards.relayout();
                        stockCards.relayout();
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * CNArrow and CSArrow share a frame over the stock column in the gap between the center
         * pile's top and the stock pile's top. The gap minus the sprite height, clamped at 0, is
         * split evenly above and below. For example, with a 60-pixel gap and a 20-pixel sprite,
         * the frame runs from 20 to 40 pixels below the center pile's top. The other two arrows
         * run from p1, near the stock pile's top-right corner, toward p2, near his hand's top-left
         * corner.
         */
        private void setArrowsFrames() {
            float height = Math.max(centerCards.getFrame().top - stockCards.getFrame().top - Arrow.CNArrow.getSprite().getHeight(), 0);
            RectF arrowFrame = new RectF(stockCards.getFrame().left,
                    centerCards.getFrame().top - height / 2,
                    stockCards.getFrame().right,
                    stockCards.getFrame().top + height / 2);
            PointF p1 = new PointF(stockCards.getFrame().right + dptopx(16),
                    stockCards.getFrame().top - dptopx(16));
            PointF p2 = new PointF(hisCards.getFrame().left - dptopx(8),
                    hisCards.getFrame().top - dptopx(16));
            // The arrow's length is the distance between p1 and p2. The angle below is asin(dy /
            // length) in degrees. With dx 300 and dy 400 the length is 500 and the angle is about
            // 53.13 degrees.
            float arrowLength = Math.abs(PointF.length(p2.x - p1.x, p2.y - p1.y));
            RectF arrowFrame2 = new RectF((p1.x + p2.x) / 2 - arrowLength / 2,
                    (p1.y + p2.y) / 2 - arrowFrame.height() / 2,
                    (p1.x + p2.x) / 2 + arrowLength / 2,
                    (p1.y + p2.y) / 2 + arrowFrame.height() / 2);
            Arrow.CNArrow.getSprite().setFrame(arrowFrame);
            Arrow.CSArrow.getSprite().setFrame(arrowFrame);
            Arrow.PNArrow.getSprite().setFrame(arrowFrame2);
            float angle = (float) (Math.asin((p2.y - p1.y) / arrowLength) * 180 / Math.PI);
            Arrow.PNArrow.setAngle(angle);
            Arrow.PNArrow.setCenter((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
            // PSArrow keeps the same start but is capped at 100dp horizontally, so its length and
            // angle are computed again from the shortened p2.
            p2.x = Math.min(p2.x, p1.x + dptopx(100));
            arrowLength = Math.abs(PointF.length(p2.x - p1.x, p2.y - p1.y));
            arrowFrame2 = new RectF((p1.x + p2.x) / 2 - arrowLength / 2,
                    (p1.y + p2.y) / 2 + Arrow.PSArrow.getSprite().getHeight() / 2,
                    (p1.x + p2.x) / 2 + arrowLength / 2,
                    (p1.y + p2.y) / 2 - Arrow.PSArrow.getSprite().getHeight() / 2);
            Arrow.PSArrow.setCenter((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
            Arrow.PSArrow.setAngle((float) (Math.asin((p2.y - p1.y) / arrowLength) * 180 / Math.PI));
            Arrow.PSArrow.getSprite().setFrame(arrowFrame2);

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glOrthof(0, width, 0, height, -1, 1);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // Lays out with the new size before viewWidth, viewHeight and initialized are stored.
            // refresh() then repeats the layout from the stored size and reloads the cards from
            // the state.
            refreshCardsLayout(width, height);

            this.viewWidth = width;
            this.viewHeight = height;
            initialized = true;

            // relayout
            refresh();

            // The count, discard label and info frames are set again from whatever frames
            // refresh() left, whichever phase branch ran.
            RectF cardsLeftFrame = new RectF(stockCards.getFrame());
            cardsLeftFrame.top -= ((stockCards.getCardHeight() / 3.0F) * 2.0F);
            cardsLeft.setFrame(cardsLeftFrame);
            RectF discardRect = centerCards.getFrame();
            discardTextView.setFrame(new RectF(discardRect.centerX() - centerCards.getCardWidth() / 2.0F,
                    discardRect.centerY() + dptopx(9), discardRect.centerX() + centerCards.getCardWidth() / 2.0F,
                    discardRect.centerY() - dptopx(9)));
            gameInfoView.setFrame(new RectF(centerCards.getFrame().left, centerCards.getFrame().bottom - dptopx(6), stockCards.getFrame().left, centerCards.getFrame().bottom - dptopx(6) - dptopx(40)));
            // A surface rebuilt during SHOW gets its highlights recomputed and the listener told,
            // but only when a listener is set.
            if (getState() != null && getState().getPhase() == GameState.Phase.SHOW) {
                if (onCardsShowListener != null) {
                    refreshMelds();
                    onCardsShowListener.onCardsShow();
                }
            }
            if (onInitializedListener != null) {
                onInitializedListener.onOpenglFinishedInitialization();
            }
        }

        @Override
        // one time initialization method
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // set the color to clear the screen with
            gl.glClearColor(0.23137f, 0.47843f, 0.1686f, 1);

            // enable texture mapping
            gl.glEnable(GL10.GL_TEXTURE_2D);

            // enable transparency
            gl.glEnable(GL10.GL_BLEND);
            // Blending computes result = source + destination × (1 − source alpha).
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // enable vertex array
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

            // enable texture mapping when using texture arrays
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // front faces use counter clock wise winding
            gl.glFrontFace(GL10.GL_CCW);

            // enable culling
            gl.glEnable(GL10.GL_CULL_FACE);

            // cull back faces
            gl.glCullFace(GL10.GL_BACK);

            // create card painter
            cardPainter = new CardPainter(gl);

            // create areas on the board where the cards are laid
            myCards = new RegularCardsLayout(1.0F);
            centerCards = new StackedCardsLayout(1.0F);
            hisCards = new RegularCardsLayout(0.5F);
            stockCards = new StackedCardsLayout(1.0F);

            gameInfoView = new GLTextView();
            gameInfoView.getTextPaint().setColor(android.graphics.Color.WHITE);
            // gameInfoView exists now, so this call can set the rules text if a state with a table
            // is already present.
            setGameRulesMes();

            gameInfoView.getTextPaint().setFakeBoldText(true);
            gameInfoView.getTextPaint().setTextSize(dptopx(16));

            cardsLeft = new GLTextView();
            cardsLeft.getTextPaint().setColor(android.graphics.Color.WHITE);
            // The stock count can be filled only if a state was set before the surface existed.
            // Otherwise refresh sets it later.
            if (state != null) cardsLeft.setText(String.valueOf(state.getPile(PileType.STOCK).size()));
            cardsLeft.getTextPaint().setFakeBoldText(true);
            cardsLeft.setAlignment(Layout.Alignment.ALIGN_CENTER);
            cardsLeft.getTextPaint().setTextSize(dptopx(16));

            discardTextView = new GLTextView();
            discardTextView.getTextPaint().setColor(android.graphics.Color.WHITE);
            discardTextView.setText(getContext().getString(R.string.discard));
            discardTextView.setAlignment(Layout.Alignment.ALIGN_CENTER);
            discardTextView.getTextPaint().setTextSize(dptopx(14));
            // Both placeholder textures come from the card painter's texture folder.
            // try-with-resources closes both streams, and a failure to load either one is
            // rethrown.
            try (InputStream border = getResources().getAssets().open(cardPainter.getTexture().folder + "/border.png");
                 InputStream border2 = getResources().getAssets().open(cardPainter.getTexture().folder + "/border_2.png")) {
                Bitmap cardsPlaceholderTex = BitmapFactory.decodeStream(border);
                Bitmap cardsPlaceholderTex2 = BitmapFactory.decodeStream(border2);
                cardsPlaceholder = new PlaceholderSprite(gl, cardsPlaceholderTex, cardsPlaceholderTex2);
            } catch (Exception e) {
                throw new RuntimeException("Cannot load " + cardPainter.getTexture().folder + "/border.png", e);
            }

            cribLabel = new GLTextView();
            cribLabel.getTextPaint().setColor(getResources().getColor(R.color.text_white));
            cribLabel.getTextPaint().setTextSize(dptopx(12));
            cribLabel.setAlignment(Layout.Alignment.ALIGN_CENTER);
            cribLabel.setText(getContext().getString(R.string.CENTER));
            // Each arrow loads its sprite with the current GL context.
            for (int i = 0; i < Arrow.values().length; i++) {
                Arrow arrow = Arrow.values()[i];
                arrow.init(gl);
            }
        }
    }

    /**
     * These four layouts are created on the GL thread in onSurfaceCreated and are null before
     * then. Code that reaches them outside the gesture paths first checks renderer.initialized.
     */
    private RegularCardsLayout myCards;
    private RegularCardsLayout hisCards;
    private CardsLayout centerCards;
    private CardsLayout stockCards;
    private Sprite cardsPlaceholder;

    /**
     * Created at field initialization so the constructor can pass it to setRenderer.
     */
    private Renderer renderer = new Renderer();

    /**
     * May be null. refresh does nothing until a state is set, but the gesture handlers call its
     * methods without a null check.
     */
    private GameState state;
    private OnInitializedListener onInitializedListener;
    private OnCardsShowListener onCardsShowListener;
    private OnSeveralMeldsListener onSeveralMeldsListener;
    private PinchZoomListener listener;

    public GameState getState() {
        return state;
    }

    /**
     * Redraws at once if the renderer is ready. Otherwise onSurfaceChanged picks up the state
     * through its own refresh().
     */
    public void setState(GameState state) {
        this.state = state;
        refresh();
    }

    /**
     * False between startDragging and the first onDragMoved, so a press without movement never
     * detaches the card.
     */
    private boolean isDragging;
    private CardsLayout dragSource;
    private float movementX;
    private float movementY;
    private CardView cardBeingDragged;
    /**
     * A copy of the card's position when the drag began, used by revertCardDrag when the card
     * never left its layout.
     */
    private CardView.Position dragStartingPosition;
    /**
     * Index of the card in its source layout at drag start. revertCardDrag reinserts it there.
     */
    private int dragStartingIndex;
    /**
     * Rectangles drawn over meld cards in onDrawFrame. refreshMelds and highlightMyMelds rebuild
     * them, and onPause clears them.
     */
    private List<RectF> highlightsMy;
    private List<RectF> highlightsHis;

    /**
     * Constructs the gameboard with the specified context and attribute set.
     *
     * @param context the application's context.
     * @param attrs   attributes set in xml for this component.
     */
    public GameBoard(Context context, AttributeSet attrs) {
        // GL error checking is turned on only when logging is enabled. In when-dirty mode, frames
        // are drawn only after requestRender. The PinchZoomListener takes the touch events and
        // calls the gesture methods below.
        super(context, attrs);
        if (GinrummyApplication.getInstance().isLogEnabled()) {
            setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
        }
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        listener = new PinchZoomListener(getContext());
        setOnTouchListener(listener);
        listener.setListener(this);

        highlightsMy = new ArrayList<>();
        highlightsHis = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the layouts with the state after the GL thread resumes, once the renderer is
        // initialized.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Highlights are dropped on pause. The next refreshMelds or highlightMyMelds rebuilds
        // them.
        highlightsHis.clear();
        highlightsMy.clear();
    }

    /**
     * Hides every arrow, then shows at most one chosen by the source and target layouts.
     * centerCards→myCards shows CSArrow, centerCards→hisCards CNArrow, stockCards→myCards PSArrow
     * and stockCards→hisCards PNArrow. Any other pair leaves none visible.
     */
    private void setArrowsVisibility(CardsLayout dragSource, CardsLayout dragTarget) {
        Arrow.changeVisibleToFalse();
        if (dragSource == centerCards) {
            if (dragTarget == myCards)
                Arrow.CSArrow.setVisible(true);
            else if (dragTarget == hisCards)
                Arrow.CNArrow.setVisible(true);
        } else if (dragSource == stockCards) {
            if (dragTarget == myCards)
                Arrow.PSArrow.setVisible(true);
            else if (dragTarget == hisCards)
                Arrow.PNArrow.setVisible(true);
        }
    }

    /**
     * Must be called to redraw the scene, e.g. after some game state changed.
     */
    private void refresh() {
        if (renderer == null || !renderer.initialized) {
            return;
        }
        if (getState() == null) {
            return;
        }

        renderer.drawLock.lock();
        renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
        myCards.replaceAll(getState().getMyPile().getCards(), (renderer.showLine || getState().imPlaying())
                && !getState().getMyPile().getCards().contains(new Card()));
        hisCards.replaceAll(getState().getHisPile().getCards(), renderer.showLine);
        centerCards.replaceAll(getState().getPile(PileType.CENTER_CARDS).getCards(), renderer.showLine);
        if (stockCards.isVisible())
            stockCards.replaceAll(getState().getPile(PileType.STOCK).getCards(), renderer.showLine);
        if (renderer.cardsLeft != null)
            renderer.cardsLeft.setText(String.valueOf(getState().getPile(PileType.STOCK).size()));
        requestRender();
        renderer.drawLock.unlock();
    }

    /**
     * Builds "maxPoints/short game-type title", a line break, and the table's long ticket string
     * when the table's cost is not 0. For example, maxPoints 100 gives "100/<title>\n…". It does
     * nothing until onSurfaceCreated has created gameInfoView.
     */
    public void setGameRulesMes() {
        if (renderer == null || renderer.gameInfoView == null) return;
        renderer.drawLock.lock();
        if (state != null) {
            Table table = state.getTable();
            if (table != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(table.getOpt().maxPoints);
                sb.append("/");
                sb.append(getContext().getString(table.getGameType().titleResShort));
                sb.append("\n");
                if (table.getOpt().cost != 0)
                    sb.append(table.getTicketsStringLong());
                renderer.gameInfoView.setText(sb.toString());
            }
        }
        renderer.drawLock.unlock();
    }

    /**
     * Returns the card view which the user pressed on or null if the user
     * pressed somewhere else or the layout can't be dragged from.
     *
     * @param cardsLayout the layout to search the card in.
     * @param x           pressed coordinate.
     * @param y           pressed coordinate.
     * @return the card view.
     */
    private CardView findPressedCard(CardsLayout cardsLayout, float x, float y) {
        // Refuses the center pile or the stock pile when the state forbids dragging from it, and
        // refuses the stock pile when it holds exactly 2 cards. Coordinates are in the y-up space.
        if (cardsLayout == centerCards && !getState().canDragFromCenterCards())
            return null;
        if (cardsLayout == stockCards && !getState().canDragFromDiscard())
            return null;
        if (cardsLayout == stockCards && cardsLayout.getCards().size() == 2)
            return null;
        if (cardsLayout == centerCards) {
            /* A press anywhere inside the center pile picks its last card */
            if (cardsLayout.contains(x, y))
                return centerCards.getLast();
            else
                return null;
        }
        // Searched from the last card back, because later cards are painted over earlier ones. The
        // card visibly on top under the point therefore wins.
        for (int i = cardsLayout.getCards().size() - 1; i >= 0; i--) {
            CardView cardView = cardsLayout.getCards().get(i);
            if (cardView.getPosition().containsPoint(x, y)) {
                return cardView;
            }
        }
        return null;
    }

    /**
     * Called when the user starts dragging card.
     *
     * @param cardsLayout      the layout in which the drag has started.
     * @param cardBeingDragged the card the user is dragging.
     * @param x                the location where the drag started.
     * @param y                the location where the drag started.
     */
    private void startDragging(CardsLayout cardsLayout, CardView cardBeingDragged, float x, float y) {
        // Only records the drag. The card stays in its layout until onDragMoved sees real
        // movement. The starting position is copied so later moves of the card's own position do
        // not change it.
        this.movementX = 0;
        this.movementY = 0;
        isDragging = false;
        this.cardBeingDragged = cardBeingDragged;
        CardView.Position cardPosition = cardBeingDragged.getPosition();
        dragStartingPosition = new CardView.Position(cardPosition.getX(), cardPosition.getY(), cardPosition.getAngle());
        dragStartingIndex = cardsLayout.getCards().indexOf(this.cardBeingDragged);
        dragSource = cardsLayout;
    }

    @Override
    public void onDoubleTap(float x, float y) {
        // Plays the move a drag would make, starting a drag and stopping it at once at the center
        // of the target layout. The same state checks and stopDraggingCard rules apply. It
        // requires a non-null state.
        if (getState().isGameInProgress() && getState().isRoundInProgress()) {
            float gluY = renderer.viewHeight - y;
            if (renderer == null || !renderer.initialized || renderer.anyCardAnimating || !getState().canMove() || lockMoves) {
                return;
            }
            CardView card;
            renderer.drawLock.lock();
            // Discarding on my turn: the last open card can be thrown only when a knock is
            // available, and never while my hand has an unknown card. The target is the center
            // pile, or the stock pile while the state is knocking, which stopDraggingCard treats
            // as a knock.
            if (getState().getPhase() == GameState.Phase.PLAY && getState().isMyTurn() && !getState().isCardToMyPile()) {//  do move
                card = findPressedCard(myCards, x, gluY);
                if (card != null && (!card.getCard().equals(getState().getLastOpenCard()) || getState().knockAvailable())
                        && !myCards.hasUknownCard()) {

                    startDragging(myCards, card, x, gluY);
                    isDragging = true;
                    PointF dest = centerCards.getCenter();
                    if (state.isKnocking()) dest = stockCards.getCenter();
                    stopDraggingCard(false, dest.x, dest.y);
                }
            } else if (getState().getPhase() == GameState.Phase.PLAY && getState().isCardToMyPile()) {//take the card
                card = findPressedCard(centerCards, x, gluY);
                if (card != null) {//a card in center pile is dragged
                    startDragging(centerCards, card, x, gluY);
                    isDragging = true;
                    PointF dest = myCards.getCenter();
                    stopDraggingCard(false, dest.x, dest.y);
                } else { //stock card is dragged
                    card = findPressedCard(stockCards, x, gluY);
                    if (card != null) {
                        startDragging(stockCards, card, x, gluY);
                        isDragging = true;
                        PointF dest = myCards.getCenter();
                        stopDraggingCard(false, dest.x, dest.y);
                    }
                }
            } else if (getState().getPhase() == GameState.Phase.SHOW && getState().canDropCardsToOpponentsHand() && !getState().getHisMeld().isGin(getState().getHisPile().getCards())) {
                card = findPressedCard(myCards, x, gluY);
                if (card != null) {
                    startDragging(myCards, card, x, gluY);
                    isDragging = true;
                    PointF dest = hisCards.getCenter();
                    stopDraggingCard(false, dest.x, dest.y);
                }
            }
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    @Override
    public void onDragStarted(float x, float y) {
        // Applies the same checks as onDoubleTap, but only records the drag. onDragMoved and
        // onDragStoped finish it.
        if (getState().isGameInProgress() && getState().isRoundInProgress()) {
            float gluY = renderer.viewHeight - y;
            if (renderer == null || !renderer.initialized || renderer.anyCardAnimating || !getState().canMove() || lockMoves)
                return;
            renderer.drawLock.lock();
            if (getState().getPhase() == GameState.Phase.PLAY && getState().isMyTurn() && !getState().isCardToMyPile()) {
                CardView cardView = findPressedCard(myCards, x, gluY);
                if (cardView != null && (!cardView.getCard().equals(getState().getLastOpenCard()) || getState().knockAvailable()))
                    if (!myCards.hasUknownCard())
                        startDragging(myCards, cardView, x, gluY);
            } else if (getState().getPhase() == GameState.Phase.PLAY && getState().isCardToMyPile()) {
                CardView cardView = findPressedCard(centerCards, x, gluY);
                if (cardView != null) {
                    startDragging(centerCards, cardView, x, gluY);
                } else {
                    cardView = findPressedCard(stockCards, x, gluY);
                    if (cardView != null)
                        startDragging(stockCards, cardView, x, gluY);
                }
            } else if (getState().getPhase() == GameState.Phase.SHOW && getState().canDropCardsToOpponentsHand() && !getState().getHisMeld().isGin(getState().getHisPile().getCards())) {
                CardView cardView = findPressedCard(myCards, x, gluY);
                if (cardView != null)
                    startDragging(myCards, cardView, x, gluY);
            }
            renderer.drawLock.unlock();
        }
    }

    @Override
    public void onDragMoved(float x, float y) {
        // The values arrive as deltas in screen space, where y grows downward. y is negated for
        // the y-up projection, and the deltas add up in movementX and movementY.
        y = -y;
        if (cardBeingDragged != null) {
            renderer.drawLock.lock();
            movementX += x;
            movementY += y;
            // On the first movement, the deltas gathered so far are applied at once so the card
            // catches up with the finger. The card then leaves its layout, and the rest close up;
            // relayout gets true only for my hand.
            if (!isDragging) {
                // already moved it a little so set it to dragged state
                isDragging = true;
                CardView.Position cardPosition = cardBeingDragged.getPosition();
                // apply the whole movement made so far
                cardPosition.move(movementX, movementY);
                // take the card out of its layout
                dragSource.remove(cardBeingDragged);
                // relayout
                dragSource.relayout(dragSource == myCards);
            } else {
                // move the card view
                cardBeingDragged.getPosition().move(x, y);
            }
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    /**
     * If the card never left its source, it is animated back to its recorded position. Otherwise
     * it is reinserted, at the slot under its bottom-left corner when left is true, or at its
     * starting index, and the source is laid out again. Every call shown passes false.
     */
    private void revertCardDrag(boolean left) {
        boolean relayout = false;
        isDragging = false;
        if (dragSource.getCards().contains(cardBeingDragged)) {
            cardBeingDragged.setPosition(dragStartingPosition, true);
        } else {
            if (left) {
                PointF corner = cardBeingDragged.getPosition().getBottomLeftCorner();
                int index = dragSource.getIndex(corner.x, corner.y);
                dragSource.getCards().add(index, cardBeingDragged);
            } else
                dragSource.getCards().add(dragStartingIndex, cardBeingDragged);
            if (dragSource == myCards) {
                relayout = true;
            } else {
                relayout = false;
            }
            dragSource.relayout(relayout);
        }
    }

    /**
     * Moves the dragged card from dragSource into the layout passed as from and lays both out
     * again. The layout passed as from is not laid out again after a stockCards→myCards move.
     * hisCards gets relayout(true) only while it has no unknown card.
     */
    private void completeCardDrag(CardsLayout from) {
        boolean relayout = false;
        isDragging = false;
        dragSource.remove(cardBeingDragged);
        from.add(cardBeingDragged);
        if (dragSource == myCards) {
            relayout = true;
        } else {
            relayout = false;
        }
        dragSource.relayout(relayout);
        if (!(from == myCards && dragSource == stockCards)) {
            if (from == myCards) {
                relayout = true;
            } else if (from == hisCards && !hisCards.hasUknownCard()) {
                relayout = true;
            } else {
                relayout = false;
            }
            from.relayout(relayout);
        }
    }

    /**
     * Handles the drop in the y-up space and tries the rules in order: discard onto the center
     * pile, take into my hand, knock onto the stock pile, lay off onto his meld. Any other drop
     * puts the card back. If the card never moved, nothing changes except clearing
     * cardBeingDragged.
     */
    private void stopDraggingCard(boolean cancel, float x, float y) {
        renderer.drawLock.lock();
        boolean stateInPhasePlay = getState().getPhase() == GameState.Phase.PLAY;
        /* Did user drop card on the center? Do we allow such a move? */
        if (isDragging && cancel) {
            revertCardDrag(false);
        } else if (isDragging) {
            // A card that makes a knock available is not discarded here, so such a drop reaches
            // the knock branch only when it lands on the stock pile. Otherwise it is reverted.
            if (centerCards.contains(x, y) && stateInPhasePlay && !getState().isCardToMyPile() && !getState().knockAvailable(cardBeingDragged.getCard())) {
                if (dragSource == myCards) {
                    // The state is updated and the view moved before the move is sent, tagged with
                    // my color.
                    getState().putCard();
                    completeCardDrag(centerCards);
                    cardBeingDragged.getCard().setTag(getState().getMyColor());
                    setArrowsVisibility(dragSource, centerCards);
                    getState().sendMoveToServer(cardBeingDragged.getCard(), false, false);
                } else {
                    revertCardDrag(false);
                }
            }/* Did user drag card from the center or from the deck to his hand?
      Do we allow such a move? */ else if ((dragSource == centerCards || dragSource == stockCards) && myCards.contains(x, y) && getState().isCardToMyPile() && stateInPhasePlay) {
                getState().takeCard();
                completeCardDrag(myCards);
                cardBeingDragged.getCard().setTag(getState().getMyColor());
                getState().sendMoveToServer(cardBeingDragged.getCard(), true, dragSource == stockCards);
                setArrowsVisibility(dragSource, myCards);
                renderer.cardsLeft.setText(String.valueOf(getState().getPile(PileType.STOCK).size()));
            }/* Did user drop card on the deck to knock? Do we allow such a move? */ else if (stateInPhasePlay && dragSource == myCards && stockCards.contains(x, y) && getState().knockAvailable(cardBeingDragged.getCard()) && !getState().isCardToMyPile()) {
                getState().putCard();
                completeCardDrag(stockCards);
                cardBeingDragged.getCard().setTag(getState().getMyColor());
                setArrowsVisibility(dragSource, stockCards);
                // A new list, so removing the knocked card leaves the state's pile list untouched.
                List<Card> c = new ArrayList<>();
                c.addAll(getState().getMyPile().getCards());
                c.remove(cardBeingDragged.getCard());
                List<Meld> melds = Meld.findMeldsLimit(Hit.getAllHits(c),
                        getState().getScoreToKnock(),
                        Card.getCardsSum(c));
                // Unless the setting asks for all arrangements, only the best ones from
                // Meld.findBestMeldsLimit are offered.
                boolean selectsAllMelds = SettingPreferences.Companion.getInstance().getSelectsAllMelds();
                if (!selectsAllMelds)
                    melds = Meld.findBestMeldsLimit(melds);
                // With several arrangements the choice is left to onSeveralMeldsListener, which
                // must be set by then. Highlights stay visible, and moves locked, until meldSelected(). With one
                // arrangement, melds.get(0) requires the list to be non-empty.
                if (melds.size() > 1) {
                    chooseMelds = true;
                    lockMoves = true;
                    onSeveralMeldsListener.onSeveralMelds(
                            melds, cardBeingDragged.getCard(), Card.getCardsSum(c));
                } else {
                    getState().knock(cardBeingDragged.getCard(), melds.get(0).getIndex());
                }
                /* Did user drag the card to some of opponent's melds? */
            } else if (getState().getPhase() == GameState.Phase.SHOW && hisCards.contains(x, y) && Hit.changeHits(getState().getHisMeld(), getState().getHisPile().getCards(), cardBeingDragged.getCard())) {
                completeCardDrag(hisCards);
                getState().attachCardToMeld(cardBeingDragged.getCard(), false);
                refreshMelds();
            } else {
                revertCardDrag(false);
            }
        }
        // Cleared on every path, including a press that never moved, so the next gesture starts
        // fresh.
        cardBeingDragged = null;
        renderer.drawLock.unlock();
        requestRender();
    }

    @Override
    public void onDragCancelled() {

        // Only a recorded card can be cancelled. The coordinates passed on are not read on the
        // cancel path.
        if (cardBeingDragged != null) {
            // A cancelled drag puts the card back where it came from.
            stopDraggingCard(true, cardBeingDragged.getPosition().getX(), cardBeingDragged.getPosition().getY());
        }
    }

    @Override
    public void onDragStoped(float x, float y, float velocityX, float velocityY) {
        if (cardBeingDragged != null) {
            // Screen y is turned into the projection's y before the drop is checked.
            stopDraggingCard(false, x, renderer.viewHeight - y);
        }
    }

    @Override
    public void onTurnChanged(Color color) {
    }

    @Override
    public void onPhaseChanged() {

    }

    @Override
    public void onGameStarted() {
        // Re-syncs the board. When the game is already in SHOW, its highlights are computed under
        // the lock and the listener is told, but only if a listener is set.
        refresh();
        if (onCardsShowListener != null) {
            GameState state = getState();
            if (state.getPhase() == GameState.Phase.PLAY) {
                Log.d("phase play");
            } else {
                Log.d("phase show");
                renderer.drawLock.lock();
                refreshMelds();
                renderer.drawLock.unlock();
                onCardsShowListener.onCardsShow();
            }
        }
    }

    @Override
    public void onOpponentLostConnection() {
    }

    @Override
    public void onOpponentReconnected() {
    }

    @Override
    public void onConnectionProblemsStart() {

    }

    @Override
    public void onConnectionProblemsEnd() {

    }

    @Override
    public void onRoundStarted() {

    }

    @Override
    public void onRoundFinished() {
        // A drag still running when the round ends is cancelled, so the card goes back to its
        // layout.
        if (cardBeingDragged != null) {
            stopDraggingCard(true, 0, 0);
        }
    }

    @Override
    public void onCenterCardsDiscard() {
        requestRender();
    }

    @Override
    public void onCardMoved(PileType from, PileType to, Card src, Card dest) {
        if (renderer != null && renderer.initialized) {
            boolean stateMyPile = false;
            renderer.drawLock.lock();
            CardsLayout src_layout;
            CardsLayout dest_layout;
            if ((from == PileType.NORTH_CARDS || from == PileType.SOUTH_CARDS) && to == PileType.CENTER_CARDS) {
                dest_layout = centerCards;
                if (getState().isMyPile(from))
                    src_layout = myCards;
                else
                    src_layout = hisCards;
            } else if (from == PileType.CENTER_CARDS && (to == PileType.NORTH_CARDS || to == PileType.SOUTH_CARDS)) {
                src_layout = centerCards;
                if (getState().isMyPile(to))
                    dest_layout = myCards;
                else
                    dest_layout = hisCards;
            } else if (from == PileType.STOCK && to == PileType.CENTER_CARDS) {
                src_layout = stockCards;
                dest_layout = centerCards;
            } else if ((to == PileType.NORTH_CARDS || to == PileType.SOUTH_CARDS) && (from == PileType.NORTH_CARDS || from == PileType.SOUTH_CARDS)) {
                stateMyPile = true;
                if (getState().isMyPile(to)) {
                    src_layout = hisCards;
                    dest_layout = myCards;
                } else {
                    src_layout = myCards;
                    dest_layout = hisCards;
                }
            } else {
                src_layout = stockCards;
                if (getState().isMyPile(to)) {
                    dest_layout = myCards;
                } else {
                    dest_layout = hisCards;
                }
            }
            /* The card view is looked up by the old card value and then gets the new one */
            CardView unknown_card = src_layout.find(src);
            unknown_card.setCard(src);
            src_layout.remove(unknown_card);
            unknown_card.setCard(dest);
            dest_layout.add(unknown_card);
            unknown_card.setPosition(dest_layout.getPosition(unknown_card), true);

            src_layout.relayout(stateMyPile);
            if (getState().isMyPile(to) && getState().imPlaying()) myCards.replaceAll(getState().getMyPile().getCards(), true);
            dest_layout.relayout(stateMyPile);
            renderer.cardsLeft.setText(String.valueOf(getState().getPile(PileType.STOCK).size()));
            setArrowsVisibility(src_layout, dest_layout);
            renderer.drawLock.unlock();
            requestRender();
        }
    }

    /**
     * Puts the first received card onto the stock pile and turns the center cards face down.
     */
    @Override
    public void onFirstCardRecieved(Card card) {
        if (renderer == null || !renderer.initialized) {
            return;
        }
        // The stock layout is emptied and the board laid out again before the new card is placed,
        // so its target slot comes from current frames. The card starts at the center pile's
        // center and animates to the stock pile.
        renderer.drawLock.lock();
        stockCards.replaceAll(new ArrayList<Card>());
        renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
        CardView stockCard = new CardView(card, centerCards.getFrame().centerX(), centerCards.getFrame().centerY(), 0);
        stockCards.add(stockCard);
        stockCard.setPosition(stockCards.getPosition(stockCard), true);
        for (CardView cardView : centerCards.getCards()) {
            cardView.setCard(new Card());
        }
        renderer.cardsLeft.setText(String.valueOf(getState().getPile(PileType.STOCK).size()));
        renderer.drawLock.unlock();
        requestRender();
    }

    @Override
    public void onReject() {

    }

    /**
     * Animates the last stock card from the hand it belongs to onto the stock pile
     * and starts showing the cards once the animation has ended.
     */
    @Override
    public void onDealRecieved() {
        if (renderer == null || !renderer.initialized) {
            return;
        }
        Log.d("Deal received");
        renderer.drawLock.lock();
        Arrow.changeVisibleToFalse();
        // When the knock was not mine, the last stock card's tag must be a PileType naming the
        // hand that holds its face-down view. That view, found as an unknown card, takes the
        // card's value and animates onto the stock pile.
        if (!getState().isMyKnock()) {
            Card card = getState().getPile(PileType.STOCK).get(getState().getPile(PileType.STOCK).size() - 1);
            CardsLayout layout = state.isMyPile((PileType) card.getTag()) ? myCards : hisCards;
            CardView from = layout.find(new Card());
            layout.remove(from);
            from.setCard(card);
            stockCards.add(from);
            from.setPosition(stockCards.getPosition(from), true);
            from.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd() {
                    startShow();
                }
            });
            layout.relayout();
            stockCards.relayout();
        } else {
            // After my own knock, the card is already on the stock pile. The show waits for its
            // animation if it is still moving, and starts at once otherwise.
            CardView last = stockCards.getCards().getLast();
            if (last.isAnimating()) {
                last.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        startShow();
                    }
                });
            } else
                startShow();
        }
        renderer.drawLock.unlock();
        requestRender();
    }

    @Override
    public void onPileCardRecieved(Card card) {
        renderer.drawLock.lock();
        for (CardView cardView : myCards.getCards()) {
            if (cardView.getCard().isUnknown()) {
                cardView.setCard(card);
                break;
            }
        }
        myCards.relayout(true);
        renderer.drawLock.unlock();
        requestRender();
    }

    @Override
    public void onZoomIn(float x, float y) {
    }

    @Override
    public void onZoomOut(float x, float y) {
    }

    /**
     * Deals the cards with an animation from the deck position at the start of a new round.
     */
    @Override
    public void onNewRound() {
        if (renderer == null || !renderer.initialized) {
            return;
        }
        renderer.drawLock.lock();
        chooseMelds = false;
        refresh();
        renderer.showLine = false;
        if (onCardsShowListener != null) {
            onCardsShowListener.onCardsShowEnded();
        }
        CardView.Position deckPostion = getDeckPostion();
        List<CardView> copyCards = new ArrayList<>();
        copyCards.addAll(hisCards.getCards());
        if (getState().imWatching()) {
            copyCards.addAll(myCards.getCards());
        }
        renderer.cardsLeft.setText(String.valueOf(getState().getPile(PileType.STOCK).size()));
        int i = 0;
        for (CardView card : copyCards) {
            CardView.Position finishPosition = card.getPosition();
            card.setPosition(deckPostion, false);
            card.setPosition(finishPosition, true, 300, i);
            i += 100;
        }
        SoundEngine.getInstance().playRandomSound(SoundEngine.Category.GLOBAL, SoundEngine.Sound.SHUFF1, SoundEngine.Sound.SHUFF2, SoundEngine.Sound.SHUFF3, SoundEngine.Sound.SHUFF4);
        renderer.drawLock.unlock();
        requestRender();
    }

    /**
     * x and y are offset by half the default card width and height from the stock frame's left and
     * bottom edges, with no rotation.
     */
    public CardView.Position getDeckPostion() {
        return new CardView.Position(stockCards.getFrame().left + (CardView.DEFAULT_WIDTH / 2),
                stockCards.getFrame().bottom + (CardView.DEFAULT_HEIGHT / 2),
                CardView.DEFAULT_WIDTH,
                CardView.DEFAULT_HEIGHT,
                0);
    }

    /**
     * Fills the player's hand and animates its cards from the deck position.
     */
    @Override
    public void onMyCardsRecieved() {
        // Rebuilds my hand from the state, then sends every card to the deck position and animates
        // it back with 600 and an offset of 0, so all of them move together.
        if (renderer == null || !renderer.initialized) {
            return;
        }
        renderer.drawLock.lock();
        CardView.Position deckPosition = getDeckPostion();
        myCards.replaceAll(getState().getMyPile().getCards(), true);
        List<CardView> copyCards = new ArrayList<>();
        copyCards.addAll(myCards.getCards());
        renderer.cardsLeft.setText(String.valueOf(getState().getPile(PileType.STOCK).size()));
        for (CardView cardView : copyCards) {
            CardView.Position finishPosition = cardView.getPosition();
            cardView.setPosition(deckPosition, false);
            cardView.setPosition(finishPosition, true, 600, 0);
        }
        SoundEngine.getInstance().playRandomSound(SoundEngine.Category.GLOBAL, SoundEngine.Sound.SHUFF1, SoundEngine.Sound.SHUFF2, SoundEngine.Sound.SHUFF3, SoundEngine.Sound.SHUFF4);
        renderer.drawLock.unlock();
        requestRender();
    }

    /**
     * Switches the board to the SHOW layout after a delay.
     */
    private void startShow() {
        // Lets a pending frame draw, then switches to the SHOW layout one second later on the main
        // thread, so that neither the calling thread nor the drawing is held up meanwhile.
        requestRender();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The whole switch runs under drawLock, so the GL thread never draws layouts that
                // are only half replaced. refreshCardsLayout applies SHOW only if the state's
                // phase is SHOW by now, and the listener is told before the cards are reloaded.
                renderer.drawLock.lock();
                renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
                if (onCardsShowListener != null) {
                    onCardsShowListener.onCardsShow();
                }
                centerCards.replaceAll(getState().getPile(PileType.CENTER_CARDS).getCards());
                myCards.replaceAll(getState().getMyPile().getCards(), true);
                hisCards.replaceAll(getState().getHisPile().getCards(), true);
                stockCards.replaceAll(getState().getPile(PileType.STOCK).getCards());
                refreshMelds();
                SoundEngine.getInstance().playSound(SoundEngine.Sound.ACT, SoundEngine.Category.GLOBAL);
                requestRender();
                renderer.drawLock.unlock();
            }
        }, 1000);
    }

    @Override
    public void onGameFinished() {
    }

    @Override
    public void onScoreCountingComplete(Side side) {

    }

    @Override
    public void onScoreChanged() {
    }

    public boolean isInitialized() {
        if (renderer == null) {
            return false;
        }
        return renderer.initialized;
    }

    /**
     * Rebuilds both highlight lists from the state's melds. An exception is only logged, and the
     * lists keep whatever was added before it.
     */
    private void refreshMelds() {
        try {
            highlightsMy.clear();
            highlightsHis.clear();
            for (Hit h : getState().getHisMeld().getHits()) {
                highlightsHis.addAll(findHighlightedRectanglesInMeld(h, hisCards));
            }
            for (Hit h : getState().getMyMeld().getHits()) {
                highlightsMy.addAll(findHighlightedRectanglesInMeld(h, myCards));
            }
        } catch (Exception e) {
            Log.d(e.toString());
            Log.d("Error during founding melds");
        }
    }

    /**
     * One rectangle per card in the hit, shaped by whether the hit is a street.
     */
    private List<RectF> findHighlightedRectanglesInMeld(Hit hit, RegularCardsLayout layout) {
        ArrayList<RectF> regions = new ArrayList<>();
        for (Card card : hit.getCards()) {
            RectF meldRegion = findHighlitedRect(hit.isStreet(), card, layout);
            regions.add(meldRegion);
        }
        return regions;
    }

    /**
     * Shows the highlights for one candidate arrangement in my hand. onDrawFrame draws them
     * because chooseMelds is set while a choice is open. Every card in the melds must have a view
     * in my hand.
     */
    public void highlightMyMelds(Meld melds) {
        renderer.drawLock.lock();
        highlightsMy.clear();
        for (Hit hit : melds.getHits()) {
            highlightsMy.addAll(findHighlightedRectanglesInMeld(hit, myCards));
        }
        requestRender();
        renderer.drawLock.unlock();
    }

    /**
     * lastCard must have a view in deck. For a street, the result is a horizontal strip a tenth of
     * a card height tall, placed a twentieth below the card's top edge. It is cut off at the left
     * edge of the first card found in deck while walking nextRankCard up to KING whose left edge
     * lies before this card's right edge. If no such card exists, or this card is already a king,
     * the strip keeps the card's full width.
     */
    private RectF findHighlitedRect(boolean street, Card lastCard, RegularCardsLayout deck) {
        CardView cardView = deck.find(lastCard);
        CardView first;
        RectF cardFrame = new RectF(cardView.getPosition().getBoundingRect());
        RectF ret = cardFrame;
        if (street) {
            first = deck.find(lastCard);
            float border = cardFrame.right;
            Card encircledCard = lastCard;
            float screenPerCentHeight = deck.getCardHeight() / 20.0F;
            float screenPerCent = deck.getCardHeight() / 10.0F;
            ret.top -= screenPerCentHeight;
            ret.bottom = ret.top - screenPerCent;
            while (encircledCard.getRank() != Card.Rank.KING) {
                encircledCard = encircledCard.nextRankCard();
                cardView = deck.find(encircledCard);
                if (cardView != null) {
                    float x = cardView.getPosition().getBoundingRect().left;
                    if (x < border) {
                        ret.right = x;
                        break;
                    }
                }
            }
        } else {
            first = deck.find(lastCard);
            float border = first.getPosition().getBoundingRect().bottom;
            float screenPerCent = deck.getCardHeight() / 10.0F;
            ret.left += deck.getCardHeight() / 30.0F;
            ret.right = ret.left + screenPerCent;
            while (lastCard.getSuit() != Card.Suit.HEARTS) {
                lastCard = lastCard.nextSuitCard();
                Card encircledCard = new Card(lastCard.getSuit(), Card.Rank.KING);
                CardView cardView1 = deck.find(encircledCard);
                if (cardView1 != null &&
                        cardView1.getPosition().getBoundingRect().left < ret.left &&
                        cardView1.getPosition().getBoundingRect().right > ret.right) {
                    float y = cardView1.getPosition().getBoundingRect().top;
                    if (border < y) {
                        ret.bottom = y;
                        break;
                    }
                }
                do {
                    encircledCard = encircledCard.prevRankCard();
                    CardView cardView2 = deck.find(encircledCard);
                    if (cardView2 != null &&
                            cardView2.getPosition().getBoundingRect().left < ret.left &&
                            cardView2.getPosition().getBoundingRect().right > ret.right) {
                        float y = cardView2.getPosition().getBoundingRect().top;
                        if (border < y) {
                            ret.bottom = y;
                            return ret;
                        }
                    }
                } while (encircledCard.getRank() != Card.Rank.ACE);
            }
        }
        return ret;
    }

    /**
     * Turns the y-up bottom of his hand into a distance from the view's top, plus 2dp. For
     * example, with a view 1000 pixels high and the hand's bottom at 800, the result is 200 pixels
     * plus 2dp.
     */
    public int getClockViewTopMargin() {
        return (int) (renderer.viewHeight - hisCards.getFrame().bottom) + dptopx(2);
    }

    /**
     * The view height minus the margin above, measured from the view's bottom instead of its top.
     */
    public int getClockViewTopMarginWhenRoundEnded() {
        return renderer.viewHeight - getClockViewTopMargin();
    }

    /**
     * The top of my hand in the y-up space, which is its distance above the view's bottom, in
     * whole pixels.
     */
    public int getStatusLineBottomMargin() {
        return (int) myCards.getFrame().top;
    }

    public OnSeveralMeldsListener getOnSeveralMeldsListener() {
        return onSeveralMeldsListener;
    }

    /**
     * Must be set before a knock can yield several arrangements, because stopDraggingCard calls it
     * without a null check.
     */
    public void setOnSeveralMeldsListener(OnSeveralMeldsListener onSeveralMeldsListener) {
        this.onSeveralMeldsListener = onSeveralMeldsListener;
    }

    public OnInitializedListener getOnInitializedListener() {
        return onInitializedListener;
    }

    /**
     * Sets the listener which gets notified when this {@link GLSurfaceView} is ready to be used.
     */
    public void setOnInitializedListener(OnInitializedListener onInitializedListener) {
        this.onInitializedListener = onInitializedListener;
    }

    public OnCardsShowListener getOnCardsShowListener() {
        return onCardsShowListener;
    }

    public void setOnCardsShowListener(OnCardsShowListener onCardsShowListener) {
        this.onCardsShowListener = onCardsShowListener;
    }

    /**
     * Ends a meld choice: moves are unlocked and my highlights are drawn only in SHOW again. The
     * highlight rectangles stay until the next rebuild or pause.
     */
    public void meldSelected() {
        chooseMelds = false;
        lockMoves = false;
    }
}
