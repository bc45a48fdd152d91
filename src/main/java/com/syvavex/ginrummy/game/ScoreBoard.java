/*
 * Draws a pegging board of 120 holes in four columns of 30 with OpenGL, with a red and a black pin
 * pair and each side's total as text. The constructor bakes the holes into one background texture
 * and fills the layout fields that scoreToIndex and getPointCoordinates then use to place pins.
 * setScore sets both sides outright, while increaseScore queues deltas that are animated one at a
 * time: animateNextIncrease moves the back pin, and onAnimationEnd, fired by the moving pin
 * sprite, commits the delta and starts the next. render draws everything each frame and, through
 * needsRerender and isAnimating, reports whether another frame is needed.
 */
package com.syvavex.ginrummy.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Pair;

import com.syvavex.base.BaseApplication;
import com.syvavex.ginrummy.game.model.Side;
import com.lirina.ginrummy.R;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class ScoreBoard implements AnimationListener {
	/**
	 * Each side has a front pin at its current score and a back pin at its previous score;
	 * SCORE_NOT_SET (0) means no pin is drawn for that value.
	 */
	private int previousRedScore = SCORE_NOT_SET;
	private int redScore = SCORE_NOT_SET;
	private int previousBlackScore = SCORE_NOT_SET;
	private int blackScore = SCORE_NOT_SET;

	public static final int SCORE_NOT_SET = 0;

	/**
	 * Pending (side, delta) increases in arrival order; the head is the one being animated, and it
	 * is removed only when its animation ends.
	 */
	private LinkedList<Pair<Side, Integer>> increase = new LinkedList<Pair<Side, Integer>>();

	private int boardWidth;
	private int boardHeight;
	private int leftGap;
	private int centerGap;
	private int rightGap;
	private int pointWidth;
	private int pointHeight;
	private int vertSpacing;
	private int pinFrameHeight;
	private Sprite background;
	private Sprite redPinActive;
	private Sprite redPinInactive;
	private Sprite blackPinActive;
	private Sprite blackPinInactive;
	private RectF frame;
	private GLTextView bottomScore;
	private GLTextView topScore;

	private AnimationListener animationListener;

	private int pinW;
	private int pinH;
	private int pinOffsetX;
	private int pinOffsetY;


	public AnimationListener getAnimationListener() {
		return animationListener;
	}

	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}

	private Resources getResources(){
		return BaseApplication.getInstance().getResources();
	}

	private Bitmap getBitmap(int resourceId)
	{
		return BitmapFactory.decodeResource(getResources(), resourceId);
	}

	public ScoreBoard(GL10 gl)
	{
		// createBackgroundTexture also fills the layout fields (hole size, gaps, spacing), so it
		// has to run before any pin position is computed.
		background = new Sprite(gl, createBackgroundTexture(), false, false);
		redPinActive = new Sprite(gl, getBitmap(R.drawable.pin_red_active), false, false);
		redPinInactive = new Sprite(gl, getBitmap(R.drawable.pin_red_passive), false, false);
		blackPinActive = new Sprite(gl, getBitmap(R.drawable.pin_black_active), false, false);
		blackPinInactive = new Sprite(gl, getBitmap(R.drawable.pin_black_passive), false, false);
		bottomScore = new GLTextView();
		bottomScore.getTextPaint().setColor(getResources().getColor(R.color.text_white));
		bottomScore.getTextPaint().setTextSize(DIPConvertor.dptopx(12));
		topScore = new GLTextView();
		topScore.getTextPaint().setColor(getResources().getColor(R.color.text_white));
		topScore.getTextPaint().setTextSize(DIPConvertor.dptopx(12));

		redPinActive.setAnimationListener(this);
		blackPinActive.setAnimationListener(this);

		pinW = redPinActive.getWidth();
		pinH = redPinActive.getHeight();
		pinOffsetX = DIPConvertor.dptopx(0);
		pinOffsetY = -DIPConvertor.dptopx(2);

		// Reference frame 50dp wide and 320dp tall at the right edge, centred vertically; pins and
		// score texts are laid out inside it, and render scales it onto the real board. Rectangles
		// are y-up, so top holds the larger y.
		int boardOffset = (UIDimensions.screenHeightPx - DIPConvertor.dptopx(320)) / 2;

		RectF frame = new RectF(
				UIDimensions.screenWidthPx - DIPConvertor.dptopx(50),
				UIDimensions.screenHeightPx - boardOffset,
				UIDimensions.screenWidthPx,
				boardOffset
		);

		setFrame(frame);

		// The background itself is framed with the real board size from UIDimensions.
		boardOffset = (UIDimensions.screenHeightPx - UIDimensions.scoreBoardHeight) / 2;

		frame = new RectF(
				UIDimensions.screenWidthPx - UIDimensions.scoreBoardWidth,
				UIDimensions.screenHeightPx - boardOffset,
				UIDimensions.screenWidthPx,
				boardOffset
		);

		background.setFrame(frame);
	}

	// Maps a score to a hole index: red uses the first two columns, black the last two,
	// the second column of each side running in reverse.
	private int scoreToIndex(Side side, int score)
	{
		// Scores wrap every 60, so 61 lands in the same hole as 1. Example: red 45 gives 90 - 45 =
		// 45, black 1 gives 90 and black 31 gives 89.
		while (score > 60)
		{
			score -= 60;
		}
		if(side== Side.RED) {
			if (score <= 30) return score - 1;
			else return 120 - 30 - score;
		}
		else
		{
			if(score<=30)return score-1+90;
			else return 120-score;
		}
	}

	private Point getPointCoordinates(Side side,int score)
	{
		int row = scoreToIndex(side,score);
		// The second and fourth columns sit one hole width right of their neighbours; the third
		// also adds centerGap between the red and black pairs.
		int x = leftGap;
		int y = (boardHeight - pinFrameHeight) / 2;
		if (row >= 30) x += pointWidth;
		if (row >= 60) x += centerGap + pointWidth;
		if (row >= 90) x += pointWidth;
		// Example: index 45 is in column 1 at position 15, so y adds 15 hole heights plus 3 group
		// gaps (15 / 5).
		y += pointHeight * (row % 30) + vertSpacing * ((row % 30) / 5);
		return new Point(x, y);
	}

	private RectF getPointFrame(Side side,int score)
	{
		Point p = getPointCoordinates(side, score);
        // Pin rectangle anchored at the reference frame's lower-left corner plus the hole position
        // and pin offset, sized to the pin bitmap, with top above bottom.
        return new RectF(frame.left+pinOffsetX+p.x, frame.bottom+pinOffsetY+p.y+pinH, frame.left+pinOffsetX+p.x+pinW, frame.bottom+pinOffsetY+p.y);
	}

	private Bitmap createBackgroundTexture()
	{
		Bitmap bg = getBitmap(R.drawable.score_board);
		Bitmap point = getBitmap(R.drawable.score_board_point);
		// Copied onto a mutable ARGB_8888 bitmap so the holes can be drawn over the board image.
		Bitmap b = Bitmap.createBitmap(
				bg.getWidth(),
				bg.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawBitmap(bg, 0, 0, null);
		bg.recycle();
		boardWidth = b.getWidth();
		boardHeight = b.getHeight();
		pointWidth = point.getWidth();
		pointHeight = point.getHeight();
		if (UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL)
			vertSpacing = DIPConvertor.dptopx(1);
		else
			vertSpacing = DIPConvertor.dptopx(2);
		// Thirty holes per column plus five gaps between its six groups of five, the same spacing
		// getPointCoordinates reproduces.
		pinFrameHeight = pointHeight * 30 + vertSpacing * 5;
		// Width left after four hole columns is split into left, centre and right gaps; a
		// remainder of 2 goes to both outer gaps, 1 to the centre. Example: spare 20 gives 7, 6,
		// 7.
		int spareWidth = boardWidth - 4 * pointWidth;
		leftGap = spareWidth / 3;
		centerGap = leftGap;
		rightGap = leftGap;
		if (spareWidth % 3 == 2)
		{
			leftGap++;
			rightGap++;
		}
		else if (spareWidth % 3 == 1)
		{
			centerGap++;
		}
		int x = leftGap, y = (boardHeight - pinFrameHeight) / 2;
		for (int i = 0; i < 120; i++)
		{
			canvas.drawBitmap(point, x, y, null);
			y += pointHeight;
			// Gap after every fifth hole; the one after a column's last hole is dropped by the
			// reset below.
			if (i % 5 == 4 && i % 30 != 0)
				y += vertSpacing;
			// End of a column: step one hole width right, plus centerGap between the pairs, and
			// restart at the first row.
			if (i == 29 || i == 59 || i == 89)
			{
				x += (i == 29 || i == 89) ? (pointWidth) : (centerGap + pointWidth);
				y = (boardHeight - pinFrameHeight) / 2;
			}
		}
		point.recycle();
		return b;
	}

	public synchronized void setScore(int prevRedScore, int currRedScore, int prevBlackScore, int currBlackScore)
	{
		Log.d("Set score for score board: red:" + prevRedScore + "->" + currRedScore + "; black: " + prevBlackScore + "->" + currBlackScore);
		// Moving pins get an empty rectangle without animating and queued increases are dropped,
		// so the board jumps straight to the given values.
		redPinActive.setFrame(new RectF(), false);
		blackPinActive.setFrame(new RectF(), false);
		increase.clear();
		previousRedScore = prevRedScore;
		redScore = currRedScore;
		previousBlackScore = prevBlackScore;
		blackScore = currBlackScore;
		topScore.setText(Integer.toString(currRedScore));
		bottomScore.setText(Integer.toString(currBlackScore));
	}

	public synchronized boolean isAnimating()
	{
		// needsRerender keeps this true until one more render after the last animation, so the
		// final pin positions get drawn.
		return increase.size()>0 || needsRerender;
	}
	
	public synchronized void increaseScore(Side side, int delta)
	{
		if (side == null) throw new NullPointerException();
		increase.add(new Pair<Side,Integer>(side, delta));
		// Start only if the queue was empty; otherwise an animation is running and onAnimationEnd
		// will reach this entry.
		if (increase.size() == 1)
			animateNextIncrease();
	}

	private synchronized void animateNextIncrease()
	{
		if (increase.size() == 0) return;
		Pair<Side,Integer> incr = increase.get(0);
		if(incr.first== Side.RED) {
			// The moving pin starts at the previous score's hole and ends at current plus delta,
			// so the back pin leaps past the front one. The text shows the new total at once,
			// while redScore changes only when the animation ends.
			redPinActive.setFrame(getPointFrame(Side.RED, previousRedScore));
			redPinActive.setFrame(getPointFrame(Side.RED, redScore + incr.second), true);
			topScore.setText(Integer.toString(redScore + incr.second));
		}
		else {
			// Same leap for black, from its previous score to current plus delta.
			blackPinActive.setFrame(getPointFrame(Side.BLACK, previousBlackScore));
			blackPinActive.setFrame(getPointFrame(Side.BLACK, blackScore + incr.second), true);
			bottomScore.setText(Integer.toString(blackScore + incr.second));
		}
	}

	private boolean needsRerender;

	@Override
	public synchronized void onAnimationEnd()
	{
		// Commit the finished delta: the old front pin becomes the back pin. Example: red front
		// 10, back 4, delta 6 ends as back 10, front 16.
		Pair<Side,Integer> incr = increase.remove(0);
		if(incr.first== Side.BLACK) {
			previousBlackScore = blackScore;
			blackScore += incr.second;
		}
		else {
			previousRedScore = redScore;
			redScore += incr.second;
		}
		if (increase.size() > 0)
		{
			animateNextIncrease();
		}
		else
		{
			// Last increase done: ask for one more frame so the committed scores are drawn, then
			// notify the outer listener.
			needsRerender = true;
			if (animationListener != null)
			{
				animationListener.onAnimationEnd();
			}
		}
	}

	private void setFrame(RectF frame)
	{
		this.frame = frame;
		// Score texts sit at dp offsets above the reference frame's bottom: red's near the top of
		// the 320dp board, black's near its bottom.
		topScore.setFrame(new RectF(frame.left + DIPConvertor.dptopx(4), frame.bottom + DIPConvertor.dptopx(317), frame.left + DIPConvertor.dptopx(43), frame.bottom + DIPConvertor.dptopx(301)));
		bottomScore.setFrame(new RectF(frame.left + DIPConvertor.dptopx(24), frame.bottom + DIPConvertor.dptopx(18), frame.left + DIPConvertor.dptopx(63), frame.bottom + DIPConvertor.dptopx(2)));
	}

	public Point getSize()
	{
		return new Point(background.getWidth(), background.getHeight());
	}

	public void render(GL10 gl)
	{
		// Cleared first so only a pin still animating in this frame asks for another one.
		needsRerender = false;
		background.render(gl);

		// When the real board is not 50dp wide, everything laid out in the reference frame is
		// scaled and shifted so a point v maps to scale times (v - frame.left) plus the real left
		// edge, and likewise vertically.
		if (UIDimensions.scoreBoardWidth != DIPConvertor.dptopx(50)) {
			float scale = (float) UIDimensions.scoreBoardWidth / DIPConvertor
					.dptopx(50);
			gl.glPushMatrix();
			gl.glScalef(scale, scale, 1);
			float boardOffset = (UIDimensions.screenHeightPx - UIDimensions.scoreBoardHeight) / 2.f;
			gl.glTranslatef(-(frame.left - ((UIDimensions.screenWidthPx - UIDimensions.scoreBoardWidth) / scale)),
			     -(frame.bottom - (boardOffset / scale)), 0);
		}

		// Front pins at the current scores; a score of 0 draws none.
		if (redScore != SCORE_NOT_SET)
		{
			redPinInactive.setFrame(getPointFrame(Side.RED, redScore));
			redPinInactive.render(gl);
		}
		if (blackScore != SCORE_NOT_SET)
		{
			blackPinInactive.setFrame(getPointFrame(Side.BLACK, blackScore));
			blackPinInactive.render(gl);
		}
		topScore.render(gl);
		bottomScore.render(gl);

		// While a pin moves it is drawn in place of the back pin; otherwise the back pin sits at
		// the previous score.
		if (redPinActive.isAnimating())
		{
			redPinActive.render(gl);
			needsRerender = true;
		}
		else if (previousRedScore != SCORE_NOT_SET)
		{
			redPinInactive.setFrame(getPointFrame(Side.RED, previousRedScore));
			redPinInactive.render(gl);
		}

		if (blackPinActive.isAnimating())
		{
			blackPinActive.render(gl);
			needsRerender = true;
		}
		else if (previousBlackScore != SCORE_NOT_SET)
		{
			blackPinInactive.setFrame(getPointFrame(Side.BLACK, previousBlackScore));
			blackPinInactive.render(gl);
		}
		
		// Same condition as the push, so the matrix stack stays balanced.
		if (UIDimensions.scoreBoardWidth != DIPConvertor.dptopx(50)) {
			gl.glPopMatrix();
		}
	}
}
