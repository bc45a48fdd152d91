/*
 * Shows the game's current status message on one line and, when the message calls for an action, a
 * button beside it whose clicks go to a listener. A ButtonType picked from the message text
 * decides the button caption, the text left on the line and which OnStatusLineButtonClickListener
 * callback a click reaches. While attached to a window, the view follows the given BaseGameState's
 * status messages, which can also change the text size. initView must run before displayMessage,
 * setState or the text setters, because they all use the binding it creates.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvavex.base.databinding.StatusLineBinding;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnStatusMessageChangedListener;

public class StatusLine extends RelativeLayout implements OnStatusMessageChangedListener {
	public static final float DEFAULT_TEXT_SIZE = 14;
	public static final float SMALL_TEXT_SIZE = 11;

	private StatusLineBinding binding;
	private CharSequence message;
	/**
	 * Holds the message shown before the current one, kept for a single step of
	 * restorePreviousMessage.
	 */
	private CharSequence previousMessage;
	private BaseGameState state;
	/**
	 * Stays true between startListening and stopListening even if state was null then. This lets
	 * setState unsubscribe and resubscribe in pairs and keeps attach and detach from adding the
	 * listener twice.
	 */
	private boolean isListeningToState;
	/**
	 * Holds the type chosen for the current message. It keeps the last non-empty message's value
	 * while the line is blank, when the button is hidden.
	 */
	private ButtonType buttonType;
	protected OnStatusLineButtonClickListener onStatusLineButtonClickListener;


    public StatusLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView(){
		binding = StatusLineBinding.inflate(LayoutInflater.from(getContext()),this,true);

		binding.button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no type or no listener, a click does nothing. Each type maps to one
				// callback, and a type without a case here is ignored.
				if (buttonType == null) {
					return;
				}
				if(onStatusLineButtonClickListener!=null) {
					switch (buttonType) {
						case CONTINUE:
							onStatusLineButtonClickListener.onContinueClicked();
							break;
						case NEWGAME:
							onStatusLineButtonClickListener.onNewGameClicked();
							break;
						case START:
							onStatusLineButtonClickListener.onStartClicked();
							break;
						case UNDO:
							onStatusLineButtonClickListener.onUndoClicked();
							break;
						case SHOW:
							onStatusLineButtonClickListener.onShowClicked();
							break;
						case CONFIRM:
							onStatusLineButtonClickListener.onConfirmClicked();
							break;
						case SCORE:
							onStatusLineButtonClickListener.onScoreClicked();
							break;
						case PASS:
							onStatusLineButtonClickListener.onPassClicked();
							break;
						case INVITE:
							onStatusLineButtonClickListener.onInviteClicked();
							break;
						case CANCEL:
							onStatusLineButtonClickListener.onCancelClicked();
							break;
						case KNOCK:
							onStatusLineButtonClickListener.onKnockClicked();
							break;

					}
				}
			}
		});

		//refresh with existing values
		if (!isInEditMode()) {
			displayMessage(message);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// Listening follows the window: attach subscribes to the state and detach unsubscribes.
		super.onAttachedToWindow();
		startListening();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopListening();
	}

	public BaseGameState getState() {
		return state;
	}
	public void displayMessage(int messageRes) {
		displayMessage(getContext().getString(messageRes));
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}
	/**
	 * Restores only once: displayMessage stores the current text as previous, and then the field
	 * is cleared, so a second call does nothing. Example: show A, show B, then restore shows A
	 * again.
	 */
	public void restorePreviousMessage() {
		if (!TextUtils.isEmpty(previousMessage)) {
			displayMessage(previousMessage);
			previousMessage = null;
		}
	}
	/**
	 * Every call, including one from restorePreviousMessage, moves the current text into
	 * previousMessage. An empty or null message blanks the line and hides the button. Otherwise
	 * buttonTypeForMessage chooses between plain text and text with a button, and in the button
	 * case the type's messageWithoutButton gives the line text.
	 */
	public void displayMessage(CharSequence message) {
        previousMessage = this.message;
		this.message = message;
		if (TextUtils.isEmpty(message)) {
			binding.mainLine.setText("");
			binding.button.setVisibility(View.GONE);
		} else {
            buttonType = ButtonType.buttonTypeForMessage(message);
            if (buttonType != null) {
                binding.button.setVisibility(View.VISIBLE);
                binding.button.setText(buttonType.text);
				binding.mainLine.setText(buttonType.messageWithoutButton(message));
            } else {
                binding.mainLine.setText(message);
                binding.button.setVisibility(View.GONE);
            }
		}
	}
	/**
	 * Unsubscribes from the old state first, shows the new state's current message right away,
	 * then subscribes, so only the new state is followed.
	 */
	public void setState(BaseGameState state) {
		stopListening();
		this.state = state;
		displayMessage(state.getStatusMessage());
		startListening();
	}

	private void startListening() {
		if (isListeningToState) {
			return;
		}
		isListeningToState = true;
		// With no state yet the flag is still set, and setState later does the real subscription.
		if (state != null) {
			state.addOnStatusMessageChangedListener(this);
		}
	}

	private void stopListening() {
		if (!isListeningToState) {
			return;
		}
		isListeningToState = false;
		if (state != null) {
			state.removeOnStatusMessageChangedListener(this);
		}
	}


	public void setTextColor(int color) {
		binding.mainLine.setTextColor(color);
		binding.button.setTextColor(color);
	}
	/**
	 * Returns pixels, as TextView.getTextSize does, while setTextSize takes dip. Passing this
	 * value back therefore changes the size on screens whose density is not 1.
	 */
	public float getTextSize() {
		return binding.mainLine.getTextSize();
	}
	public void setTextSize(float textSize) {
		binding.mainLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		binding.button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	}

	@Override
	public void onStatusMessageChanged(String message, float textSize) {
		setTextSize(textSize);
		displayMessage(message);
	}



	public interface OnStatusLineButtonClickListener{
		public void onStartClicked();
		public void onUndoClicked();
		public void onNewGameClicked();
		public void onContinueClicked();
		public void onShowClicked();
		public void onConfirmClicked();
		public void onScoreClicked();
		public void onPassClicked();
		public void onInviteClicked();
		public void onCancelClicked();
		public void onKnockClicked();
	}

	/**
	 * Every callback is empty, so a subclass overrides only the buttons it handles.
	 */
	public static class OnStatusLineClickDefaultListener implements OnStatusLineButtonClickListener{

		@Override
		public void onStartClicked() {

		}

		@Override
		public void onUndoClicked() {

		}

		@Override
		public void onNewGameClicked() {

		}

		@Override
		public void onContinueClicked() {

		}

		@Override
		public void onShowClicked() {

		}

		@Override
		public void onConfirmClicked() {

		}

		@Override
		public void onScoreClicked() {

		}

		@Override
		public void onPassClicked() {

		}

		@Override
		public void onInviteClicked() {

		}

		@Override
		public void onCancelClicked() {

		}

		@Override
		public void onKnockClicked() {

		}
	}

	public OnStatusLineButtonClickListener getOnStatusLineButtonClickListener() {
		return onStatusLineButtonClickListener;
	}

	public void setOnStatusLineButtonClickListener(OnStatusLineButtonClickListener statusLineButtonClickListener) {
		this.onStatusLineButtonClickListener = statusLineButtonClickListener;
	}
}
