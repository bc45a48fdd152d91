/*
 * Shows two player clocks for a game: the local player's colour at the bottom and the opposite
 * colour on top, each with name, rating, avatar, score and remaining time. setState stores the
 * table, the game state and the state's clock. The view subscribes to all three either then, if it
 * is already attached to a window, or later in onAttachedToWindow, and onDetachedFromWindow
 * unsubscribes and drops the avatar listeners. Player, option, swap and score changes rebuild both
 * panels through refresh, while clock events only touch the time text and the turn mark. initView
 * must run before setState or any setter, because it creates the binding and both panel helpers.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.databinding.ClockViewLargeBinding;
import com.syvavex.base.databinding.PlayerClockViewInvLargeBinding;
import com.syvavex.base.databinding.PlayerClockViewLargeBinding;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Clock;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnClockListener;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

public class ClockView extends LinearLayout implements OnClockListener, OnGameStateChangedListener, BaseTable.OnTableChangedListener {
	private ClockViewLargeBinding binding;
	protected BaseGameState state;
	private Clock clock;
	private PlayerClockView topClock; //opponent
	private PlayerClockView bottomClock; //self
	private BaseTable table;

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Inflates the layout into this view and wraps each half of the binding in a PlayerClockView
	 * that reads colours and drawables from the context's resources.
	 */
	public void initView(){
		binding = ClockViewLargeBinding.inflate(LayoutInflater.from(getContext()),this,true);

		topClock = new PlayerClockView(binding.topClock, getContext().getResources());
		bottomClock = new PlayerClockView(binding.bottomClock, getContext().getResources());
	}

	/**
	 * INVISIBLE rather than GONE keeps the panel's space in the layout, so hiding one clock does
	 * not shift the other.
	 */
	public void setTopClockVisible(boolean visible){
		binding.topClock.getRoot().setVisibility(visible?View.VISIBLE:View.INVISIBLE);
	}
	public void setBottomClockVisible(boolean visible){
		binding.bottomClock.getRoot().setVisibility(visible?View.VISIBLE:View.INVISIBLE);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        // Refreshes only once setState has run, since refresh reads state and clock.
        if (state != null) {
            refresh();
        }
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// clock is set only in setState, together with table and state, so a null clock means no
		// state was given and there is nothing to subscribe to.
		if (clock != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (clock != null) {
			table.removeOnTableChangedListener(this);
			clock.removeOnClockListener(this);
			state.removeOnGameStateChangedListener(this);
		}

		// The panel helpers release their avatar listeners here; they exist only after initView.
		if (topClock != null) {
			topClock.cleanUp();
		}

		if (bottomClock != null) {
			bottomClock.cleanUp();
		}
	}

	public BaseGameState getState() {
		return state;
	}

	/**
	 * Listeners are added here only when the view is attached (non-null window token); otherwise
	 * onAttachedToWindow adds them, so one attach registers them once. refresh runs only after
	 * initView has created both panels.
	 */
	public void setState(BaseTable table, BaseGameState state) {
		this.table = table;
		this.state = state;
		this.clock = state.getClock();
        if (getWindowToken() != null) {
            table.addOnTableChangedListener(this);
            clock.addOnClockListener(this);
            state.addOnGameStateChangedListener(this);
        }
        if (bottomClock != null && topClock != null) {
            refresh();
        }
	}

	/**
	 * For a score of 12 this gives "12 " followed by the score_short string.
	 */
	public CharSequence formatScore(Color color) {
		return String.format("%d %s", state.getScore(color), getContext().getString(R.string.score_short));
	}

	/**
	 * With no own colour (getMyColor returns null) the bottom panel takes WHITE and the top panel
	 * takes color.reverse(). With a local colour of BLACK, the bottom shows BLACK's player, score
	 * and time and the top shows the reversed colour's. A panel is marked active only if its
	 * colour equals the clock's active colour.
	 */
	private void refresh() {
        Color color = state.getMyColor();
		if (color == null) {
			color = Color.WHITE;
		}

        Color oppositeColor = color.reverse();
        // bottom clock
		bottomClock.setPlayer(state.getPlayer(color));
        bottomClock.setPlayerColor(color);
        bottomClock.setScore(formatScore(color));
        bottomClock.setSeconds(clock.getRemainingTime(color));
        bottomClock.setActive(clock.getActiveClock() == color);
        // top clock
        topClock.setPlayer(state.getPlayer(oppositeColor));
        topClock.setPlayerColor(oppositeColor);
        topClock.setScore(formatScore(oppositeColor));
        topClock.setSeconds(clock.getRemainingTime(oppositeColor));
        topClock.setActive(clock.getActiveClock() == oppositeColor);
	}

	@Override
	public void onClockStoped() {
		topClock.setActive(false);
        bottomClock.setActive(false);
	}

    public void setAdditionalInfoForBottomClock(String additionalInfo){
        bottomClock.setAdditionalInfo(additionalInfo);
    }
    public void setAdditionalInfoForTopClock(String additionalInfo){
        topClock.setAdditionalInfo(additionalInfo);
    }
    public void setBottomLineFontSize(int size){
        bottomClock.setBottomLineFontSize(size);
        topClock.setBottomLineFontSize(size);
    }

	/**
	 * The panel whose colour matches becomes active and has its time reloaded; the other loses its
	 * turn mark but keeps its last time.
	 */
	private void refreshClock(PlayerClockView view, Color color) {
		if (view.playerColor == color) {
			view.setActive(true);
			view.setSeconds(clock.getRemainingTime(view.playerColor));
		} else {
			view.setActive(false);
		}
	}

	@Override
	public void onClockActivated(Color color) {
        refreshClock(bottomClock, color);
        refreshClock(topClock, color);
	}

	@Override
	public void onClockTick(Color color) {
        if (bottomClock.playerColor == color) {
            bottomClock.setSeconds(clock.getRemainingTime(bottomClock.playerColor));
        } else if (topClock.playerColor == color) {
            topClock.setSeconds(clock.getRemainingTime(topClock.playerColor));
        }
	}

	@Override
	public void onPlayersChanged() {
		refresh();
	}

	@Override
	public void onOptionsChanged() {
		refresh();
	}

	@Override
	public void onPlayersSwap() {
		refresh();
	}

	@Override
	public void onScoreChanged() {
		refresh();
	}

	@Override
	public void onTurnChanged(Color color) {
		clock.startClock(color, true);
	}

	/**
	 * The remaining game-state events need no change to the clocks.
	 */
	@Override
	public void onGameStarted() {}

	@Override
	public void onRoundStarted() {}

	@Override
	public void onGameFinished() {}

	@Override
	public void onRoundFinished() {}

	@Override
	public void onPhaseChanged() {}

	@Override
	public void onOpponentLostConnection() {}

	@Override
	public void onOpponentReconnected() {}

	@Override
	public void onReject() {}

	@Override
	public void onConnectionProblemsStart() {}

	@Override
	public void onConnectionProblemsEnd() {}

	/**
	 * Binds one player's panel views and keeps the player, colour, score, seconds and active flag
	 * last set on it. It listens for avatar downloads of its current player only.
	 */
	private static class PlayerClockView implements Player.OnAvatarChangedListener {
		private TextView timeView;
		private TextView nameView;
		private TextView ratingView;
        private ImageView avatarView;
        private TextView scoreView;
        private TextView additionalInfoView;

        private Player player;
		private Resources resources;
		private Color playerColor;
		private CharSequence score;
		private int seconds;
		private boolean active;

		private PlayerClockView(PlayerClockViewLargeBinding binding, Resources resources) {
			this.timeView = binding.time;
			this.nameView = binding.name;
			this.ratingView = binding.rating;
			this.scoreView = binding.score;
            this.additionalInfoView = binding.additionalInfo;
			this.avatarView = binding.avatar;
			this.resources = resources;
			clickRootView(binding.getRoot());
		}

		/**
		 * Works like the other constructor but takes the inverted layout's binding, which exposes
		 * the same view names.
		 */
		private PlayerClockView(PlayerClockViewInvLargeBinding binding, Resources resources) {
			this.timeView = binding.time;
			this.nameView = binding.name;
			this.ratingView = binding.rating;
			this.scoreView = binding.score;
			this.additionalInfoView = binding.additionalInfo;
			this.avatarView = binding.avatar;
			this.resources = resources;
			clickRootView(binding.getRoot());
		}

		/**
		 * The listener reads the player field at click time, so it follows later setPlayer calls
		 * without being attached again.
		 */
		private void clickRootView(RelativeLayout root){
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click with no player does nothing. Otherwise the player's pid goes to the
					// info screen under EXTRA_PLAYER.
					if(player==null){
						return;
					}
					Intent i = new Intent(root.getContext(), ChatPlayerInfoActivity.class);
					i.putExtra(ChatPlayerInfoActivity.EXTRA_PLAYER, player.getPid());
					root.getContext().startActivity(i);
				}
			});
		}

		/**
		 * Unsubscribes from the previous player before replacing it, so an avatar download for the
		 * old player cannot overwrite the new avatar. A null player blanks name, rating and avatar
		 * and subscribes to nothing.
		 */
		private void setPlayer(Player player) {
			if (this.player != null) {
				this.player.removeOnAvatarChangedListener(this);
			}
			this.player = player;
			if (player == null) {
				nameView.setText("");
				ratingView.setText("");
                avatarView.setImageBitmap(null);
			} else {
                nameView.setText(player.getName());
                ratingView.setText(Integer.toString(player.getRating()));
                avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
			}
			if (this.player != null) {
				this.player.addOnAvatarChangedListener(this);
			}
		}

		/**
		 * BLACK gets the dark time background with light text; any other colour, null included,
		 * gets the light scheme.
		 */
		private void setPlayerColor(Color color) {
			playerColor = color;
			if (color == Color.BLACK) {
				timeView.setBackgroundColor(resources.getColor(R.color.clock_background_black));
				timeView.setTextColor(resources.getColor(R.color.clock_text_white));
				scoreView.setTextColor(resources.getColor(R.color.clock_text_white));
			} else {
				timeView.setBackgroundColor(resources.getColor(R.color.clock_background_white));
				timeView.setTextColor(resources.getColor(R.color.clock_text_black));
				scoreView.setTextColor(resources.getColor(R.color.clock_text_black));
			}
		}

		private void setScore(CharSequence score) {
			this.score = score;
			scoreView.setText(score);
		}

		/**
		 * Shows minutes and seconds with two digits each: 125 gives 02:05. Minutes are not wrapped
		 * into hours, so 3725 gives 62:05.
		 */
		private void setSeconds(int seconds) {
			this.seconds = seconds;
			timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
		}

        private void setAdditionalInfo(String additionalInfo) {
            additionalInfoView.setText(additionalInfo);
        }
        @SuppressWarnings("deprecation")
		private void setActive(boolean active) {
			this.active = active;
			if (active) {
				Drawable drawable = resources.getDrawable(R.drawable.turn_mark);
				timeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			} else {
				timeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}

		@Override
		public void onNewAvatarDownloaded() {
			avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		}

		/**
		 * Detaches from the current player's avatar events; ClockView calls this when it leaves
		 * the window.
		 */
		public void cleanUp() {
			if (player != null) {
				player.removeOnAvatarChangedListener(this);
			}
		}


        /**
         * Applies the size in dip to the rating and additional-info lines only; name, time and
         * score keep their sizes.
         */
        public void setBottomLineFontSize(int size) {
            ratingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size);
            additionalInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size);
        }
    }

}
