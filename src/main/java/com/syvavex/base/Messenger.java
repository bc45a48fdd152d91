/*
 * Routes app messages into alert dialogs on whichever activity is current, holding them in a small
 * queue when they cannot be shown yet. postMessage either presents a message at once through
 * presentMessageAsAlert or queues it, and presentNextPendingMessage drains the queue when an
 * activity appears or when the shown alert is dismissed. The fields previousAlertActive,
 * previousAlertTime and dialog are shared by these paths, so a new alert waits until the previous
 * one is dismissed or 20 seconds have passed. Message builds the standard dialog, and its
 * subclasses override showDialog with custom layouts.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.chat.ChatObject;
import com.syvavex.base.chat.QuickPhrase;
import com.syvavex.base.chat.Smiley;
import com.syvavex.base.databinding.ChatObjectDialogBinding;
import com.syvavex.base.databinding.CoinDialogBinding;
import com.syvavex.base.databinding.DoubleDialogBinding;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.utils.Sharing;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Shows messages as alert dialogs on the current activity, queueing them while no suitable activity is visible.
 */
public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {
    INSTANCE;

    public static Messenger getInstance() {
        return INSTANCE;
    }

    /**
     * 20 * 1000 ms = 20 s. Once this much time has passed, an earlier alert that is still flagged
     * active no longer blocks a new one.
     */
    private static final long MIN_TIME_BEFORE_NEXT_ALERT = 20 * 1000;

    /**
     * Holds at most four messages, because every offer below first drops the head once size
     * exceeds 3. For example, size 4 → poll leaves 3 → offer brings it back to 4, so the oldest
     * message is lost.
     */
    private Queue<Message> delayedMessages = new LinkedList<Message>();

    /**
     * Runs once, when the enum is first touched, so the listener is registered before any message
     * is posted.
     */
    Messenger() {
        BaseActivity.addOnCurrentActivityChangedListener(this);
    }

    public void postMessage(final String title, final String message) {
        postMessage(title, message, false);
    }

    public void postMessage(
            final String title,
            final String message,
            boolean showNotification) {
        // A null target lets any activity show the message, and null options make showDialog fall
        // back to a single OK button.
        postMessage(new Message(null, title, message,
                null, null,
                null, null,
                true), showNotification);
    }

    public void postMessage(Message message) {
        postMessage(message, false);
    }

    /**
     * There are three paths. With no current activity the message is queued, and a notification is
     * set if requested. If a current activity exists but does not match targetActivity, the
     * message is queued. If it matches, an immediate alert is tried, and the message is queued
     * only if that is blocked.
     */
    public void postMessage(final Message message,
                            boolean showNotification) {
        final BaseActivity activity = BaseActivity.getCurrentActivity();
        if (activity != null) {
            if (message.targetActivity == null
                    || message.targetActivity.isInstance(activity)) {
                if (!presentMessageAsAlert(activity, message)) {
                    if (delayedMessages.size() > 3)
                        delayedMessages.poll();
                    delayedMessages.offer(message);
                }
            } else {
                // Such activity is currently not visible in UI
                if (delayedMessages.size() > 3)
                    delayedMessages.poll();
                delayedMessages.offer(message);
            }
        } else {
            // The notification is only considered when no activity is current; the other paths
            // ignore showNotification.
            if (showNotification)
                NotificationService.setNotificationText(message.title, message.message);
            if (delayedMessages.size() > 3)
                delayedMessages.poll();
            delayedMessages.offer(message);
        }
    }

    /**
     * Set while a shown dialog has not been dismissed; cleared by its dismiss listener or when
     * showDialog returns null.
     */
    private boolean previousAlertActive = false;
    /**
     * Time in ms when the active alert was shown; compared against MIN_TIME_BEFORE_NEXT_ALERT.
     */
    private long previousAlertTime = 0;
    /**
     * The most recently shown dialog, which onActivityDidDisappear dismisses. After a second alert
     * replaces it, only the newest is referenced.
     */
    private AlertDialog dialog = null;

    /**
     * Returns false while an earlier alert is still flagged as active and less than 20 s (20
     * * 1000 ms) has passed since it was shown, or when no activity is current or it is finishing,
     * so that the caller keeps the message queued. Otherwise it returns true.
     */
    private boolean presentMessageAsAlert(Context ctx, final Message message) {
        long curTime = System.currentTimeMillis();
        if (previousAlertActive) {
            // After 20 s a new alert is presented even while the earlier one is still open, so
            // both can be on screen at once.
            if ((curTime - previousAlertTime) < MIN_TIME_BEFORE_NEXT_ALERT) {
                Log.d("Blocking message: " + message.title);
                return false;
            }
        }
        Log.d("Presenting message: " + message.title);
        // Checks the global current activity rather than ctx, so a finishing activity blocks
        // presentation even when ctx is another context.
        if (BaseActivity.getCurrentActivity() != null && !BaseActivity.getCurrentActivity().isFinishing()) {
            // showDialog both builds and shows the dialog; the returned instance is only
            // configured further here.
            dialog = message.showDialog(ctx);
            if (dialog != null) {
                previousAlertTime = System.currentTimeMillis();
                previousAlertActive = true;
                // Applied after showDialog has already built the dialog, so message.isCancelable
                // overrides any cancelable setting made inside showDialog.
                dialog.setCancelable(message.isCancelable);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d("Alert dismissed");
                        // Clearing both flags before draining lets the next queued message show
                        // immediately instead of waiting out the 20 s window.
                        previousAlertTime = 0;
                        previousAlertActive = false;
                        presentNextPendingMessage(BaseActivity.getCurrentActivity());
                    }
                });
            } else {
                // A null dialog leaves nothing on screen to wait for. The method still returns
                // true, so callers treat the message as consumed and do not queue it.
                previousAlertTime = 0;
                previousAlertActive = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Pending messages are shown on the activity passed in when their targetActivity matches it
     * (or is null); the others stay queued. A message leaves the queue only after
     * presentMessageAsAlert accepts it.
     */
    private void presentNextPendingMessage(Context ctx) {
        if (ctx == null)
            return;
        // After a message that opens a real dialog, the next call to presentMessageAsAlert is
        // blocked and the loop breaks. Normally one alert is shown per drain, and its dismissal
        // drains the next.
        while (delayedMessages.size() > 0) {
            Message pending = null;
            // Picks the first matching message in FIFO order and skips over entries meant for
            // other activity classes.
            for (Message queued : delayedMessages)
                if (queued.targetActivity == null || queued.targetActivity.isInstance(ctx)) {
                    pending = queued;
                    break;
                }
            if (pending == null)
                break;
            if (presentMessageAsAlert(ctx, pending)) {
                // LinkedList.remove uses equals, and Message does not override it in the code
                // shown, so the exact instance just presented is removed.
                delayedMessages.remove(pending);
            } else {
                break;
            }
        }
    }


    @Override
    public void onActivityDidAppear(AppCompatActivity activity) {
        presentNextPendingMessage(activity);
    }

    @Override
    public void onActivityDidDisappear() {
        // Dismissing fires the onDismiss listener set in presentMessageAsAlert. That clears the
        // flags and drains toward whatever activity is then current, returning at once if none.
        // The dismissed message is not queued again, and exceptions from dismiss are swallowed.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The constructor is private, so options are created only inside Messenger, through
     * MessageBuilder.addOption.
     */
    public static class Option {
        public final String title;
        public final DialogInterface.OnClickListener listener;

        private Option(String title, DialogInterface.OnClickListener listener) {
            this.title = title;
            this.listener = listener;
        }
    }

    /**
     * Collects dialog settings and turns them into a Message. By default the dialog targets any
     * activity, has no options and is cancelable.
     */
    public static class MessageBuilder {
        private Class<? extends Activity> targetActivity;
        private String title;
        private String message;
        private List<Option> options = new LinkedList<Option>();
        private String checkboxTitle;
        private CompoundButton.OnCheckedChangeListener checkboxListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean isCancelable = true;

        public MessageBuilder setTargetActivity(Class<? extends Activity> activity) {
            this.targetActivity = activity;
            return this;
        }

        public MessageBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MessageBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Insertion order decides button placement in Message.showDialog. The first option becomes
         * the negative button and the last becomes the positive one.
         */
        public MessageBuilder addOption(String title, DialogInterface.OnClickListener listener) {
            Option option = new Option(title, listener);
            options.add(option);
            return this;
        }

        /**
         * Only one checkbox is kept; a later call replaces the title and listener. The checkbox is
         * shown only when the listener is non-null.
         */
        public MessageBuilder addCheckbox(String title, CompoundButton.OnCheckedChangeListener listener) {
            this.checkboxTitle = title;
            this.checkboxListener = listener;
            return this;
        }

        public MessageBuilder setCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained.
         */
        public void setCancelable(boolean cancelable) {
            this.isCancelable = cancelable;
        }

        /**
         * The Message constructor copies the option list, so options added to this builder later
         * do not change messages already created.
         */
        public Message create() {
            return new Message(targetActivity, title, message,
                    options, checkboxTitle, checkboxListener,
                    cancelListener, isCancelable);
        }
    }

    /**
     * A dialog with take, drop and view-board buttons plus a pip count label, built from the
     * DoubleDialog layout instead of standard buttons.
     */
    public static class DoubleMessage extends Message {

        public final String pipCount;
        public final View.OnClickListener onTakeClicledListener;
        public final View.OnClickListener onDropClicledListener;
        public final View.OnClickListener onViewBoardClicledListener;

        public DoubleMessage(
                String title,
                String message,
                String pipCount,
                View.OnClickListener onTakeClicledListener,
                View.OnClickListener onDropClicledListener,
                View.OnClickListener onViewBoardClicledListener) {
            // Targeted at BaseActivity, so a queued copy is shown only on a BaseActivity instance.
            // The empty option list is unused, because showDialog is overridden.
            super(BaseActivity.class, title, message,
                    new LinkedList<Option>(), null,
                    null, null, true);
            this.pipCount = pipCount;
            this.onTakeClicledListener = onTakeClicledListener;
            this.onDropClicledListener = onDropClicledListener;
            this.onViewBoardClicledListener = onViewBoardClicledListener;
        }

        @Override
        public AlertDialog showDialog(Context ctx) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            DoubleDialogBinding binding = DoubleDialogBinding.inflate(LayoutInflater.from(ctx));
            // Tints the backgrounds of the take and drop buttons with two different colours using
            // MULTIPLY mode.
            binding.takeButton.getBackground().setColorFilter(0x3300ff00, PorterDuff.Mode.MULTIPLY);
            binding.dropButton.getBackground().setColorFilter(0x33ff0000, PorterDuff.Mode.MULTIPLY);
            builder.setView(binding.getRoot());
            // Cancelling by back or outside touch behaves like pressing view board.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onViewBoardClicledListener.onClick(null);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            // The message text goes into titleView inside the custom layout, while the title goes
            // into the dialog's own title.
            binding.titleView.setText(message);
            binding.takeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button dismisses first and then calls its listener with a null View, so
                    // these listeners must not use their argument.
                    dialog.dismiss();
                    onTakeClicledListener.onClick(null);
                }
            });
            binding.dropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onDropClicledListener.onClick(null);
                }
            });
            binding.viewBoardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onViewBoardClicledListener.onClick(null);
                }
            });

            binding.pipCount.setText(pipCount);

            return dialog;
        }
    }

    /**
     * A result dialog for BaseGameActivity, with an OK button that only closes it and a neutral
     * button that shares results through Sharing.
     */
    public static class TicketWinMessage extends Message {

        private Sharing.SharingObject sharingObject;

        public TicketWinMessage(
                String title,
                String message,
                Sharing.SharingObject sharingObject) {
            super(BaseGameActivity.class, title, message,
                    new LinkedList<Option>(), null,
                    null, null, true);
            this.sharingObject = sharingObject;
        }

        @Override
        public AlertDialog showDialog(Context ctx) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            // A null listener makes the positive button simply dismiss the dialog.
            builder.setPositiveButton(ctx.getString(R.string.ok), null);
            builder.setNeutralButton("Share results", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Sharing.shareGameResults(sharingObject);
                }
            });
            CoinDialogBinding binding = CoinDialogBinding.inflate(LayoutInflater.from(ctx));
            binding.messageView.setText(message);

            builder.setView(binding.getRoot());
            AlertDialog dialog = builder.create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * A picker for chat smileys and quick phrases. Selecting an entry reports it through the
     * callback and closes the dialog.
     */
    public static class ChatObjectSelectionMessage extends Message {

        private AlertDialog dialog;
        private OnChatObjectSelectedListener onChatObjectSelectedListener;

        public ChatObjectSelectionMessage(OnChatObjectSelectedListener callback) {
            // It has no title or message, and a null target, so it can appear on any activity.
            super(null, "", "", new LinkedList<Option>(), null, null, null, true);
            this.onChatObjectSelectedListener = callback;
        }

        /**
         * Adds a horizontal row with a weight sum of 3 under root. Children with weight 1 and
         * width 0 therefore each take one third, even in a row that is not full.
         */
        private LinearLayout createNewSubblock(LinearLayout root) {
            LinearLayout result = new LinearLayout(root.getContext());
            result.setOrientation(LinearLayout.HORIZONTAL);
            result.setWeightSum(3f);
            root.addView(result, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return result;
        }

        /**
         * Lays the smileys out in rows of three. For example, with seven smileys counter reaches 3
         * twice, giving rows of 3, 3 and 1, and the last button still occupies only one third of
         * its row.
         */
        private void createSmileyButtons(LinearLayout root) {
            LinearLayout button_line = createNewSubblock(root);
            int counter = 0;
            for (Smiley smile : Smiley.values()) {
                if (counter == 3) {
                    counter = 0;
                    button_line = createNewSubblock(root);
                }
                Button smileybtn = new Button(root.getContext());
                smileybtn.setText(smile.getDisplayedString());
                smileybtn.setBackgroundResource(R.drawable.list_selector);
                smileybtn.setTag(smile);
                smileybtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                smileybtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the enum value, cast to ChatObject. The dialog field was
                        // assigned in showDialog before any click could happen.
                        onChatObjectSelectedListener.onChatObjectSelected((ChatObject) v.getTag());
                        dialog.dismiss();
                    }
                });
                smileybtn.setMinWidth(DIPConvertor.dptopx(100));
                LinearLayout.LayoutParams smileyparams = new LinearLayout.LayoutParams(0, DIPConvertor.dptopx(48));
                smileyparams.weight = 1;
                button_line.addView(smileybtn, smileyparams);
                counter++;
            }
        }

        /**
         * Each quick phrase gets its own full-width button, 48 dp high, stacked in the phrases
         * block.
         */
        private void createPhraseButtons(LinearLayout root) {
            for (QuickPhrase phrase : QuickPhrase.values()) {
                Button    btn = new Button(root.getContext());
                btn.setText(phrase.getDisplayedString());
                btn.setBackgroundResource(R.drawable.list_selector);
                btn.setTag(phrase);
                btn.setTextColor(root.getContext().getResources().getColor(R.color.text_black));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onChatObjectSelectedListener.onChatObjectSelected((ChatObject) v.getTag());
                        dialog.dismiss();
                    }
                });

                root.addView(btn, ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(48));
            }
        }

        @Override
        public AlertDialog showDialog(Context ctx) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // presentMessageAsAlert later overrides this with the message's isCancelable, which
            // the constructor sets to true.
            builder.setCancelable(true);
            ChatObjectDialogBinding binding = ChatObjectDialogBinding.inflate(LayoutInflater.from(ctx));
            createSmileyButtons(binding.smileysBlock);
            createPhraseButtons(binding.phrasesBlock);

            builder.setView(binding.getRoot());
            dialog = builder.create();
            dialog.show();
            return dialog;
        }
    }

    public interface OnChatObjectSelectedListener {
        void onChatObjectSelected(ChatObject chatObject);
    }

    /**
     * The base message shown as a standard AlertDialog. Fields are read by Messenger's routing
     * (targetActivity, title, isCancelable) and by showDialog.
     */
    public static class Message {

        public final Class<? extends Activity> targetActivity;
        public final String title;
        public final String message;
        public final List<Option> options;
        public final String checkboxTitle;
        public final CompoundButton.OnCheckedChangeListener checkboxListener;
        public final DialogInterface.OnCancelListener cancelListener;
        public boolean isCancelable;
        /**
         * Not set by the constructor and defaults to false. When true, exactly three options
         * become negative, neutral and positive buttons instead of a list.
         */
        public boolean threeButtons;

        public Message(Class<? extends Activity> targetActivity, String title, String message,
                       List<Option> options, String checkboxTitle,
                       CompoundButton.OnCheckedChangeListener checkboxListener,
                       DialogInterface.OnCancelListener cancelListener, boolean isCancelable) {
            this.targetActivity = targetActivity;
            this.title = title;
            this.message = message;
            // The options are copied so the caller's list can change without affecting this
            // message. A null list stays null and counts as having no options.
            if (options == null)
                this.options = null;
            else
                this.options = new ArrayList<Option>(options);
            this.checkboxListener = checkboxListener;
            this.checkboxTitle = checkboxTitle;
            this.cancelListener = cancelListener;
            this.isCancelable = isCancelable;
        }

        private boolean hasOptions() {
            return options != null && options.size() > 0;
        }

        /**
         * Only the listener decides whether a checkbox is added; a null checkboxTitle still
         * produces one.
         */
        private boolean hasCheckbox() {
            return checkboxListener != null;
        }

        public AlertDialog showDialog(final Context ctx) {
            final AlertDialog result;
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            builder.setMessage(message);
            // Mapping by count: none gives OK; 1 gives a negative button; 2 gives negative and
            // positive; 3 with threeButtons gives negative, neutral and positive. Three without
            // threeButtons, or four or more, fall through to a list.
            if (!hasOptions()) {
                builder.setNegativeButton(R.string.ok, null);
            } else {
                if (options.size() == 1) {
                    Option option = options.get(0);
                    builder.setNegativeButton(option.title, option.listener);
                } else if (options.size() == 2) {
                    Option option1 = options.get(0);
                    Option option2 = options.get(1);
                    builder.setNegativeButton(option1.title, option1.listener);
                    builder.setPositiveButton(option2.title, option2.listener);
                } else if (threeButtons && options.size() == 3) {
                    Option option1 = options.get(0);
                    Option option2 = options.get(1);
                    Option option3 = options.get(2);
                    builder.setNegativeButton(option1.title, option1.listener);
                    builder.setNeutralButton(option2.title, option2.listener);
                    builder.setPositiveButton(option3.title, option3.listener);
                } else {
                    String[] strings = new String[options.size()];
                    for (int i = 0; i < options.size(); i++)
                        strings[i] = options.get(i).title;
                    // Passing -1 means no item is preselected. A tap calls the chosen option's
                    // listener with its index, then dismisses.
                    builder.setSingleChoiceItems(strings, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            options.get(which).listener.onClick(dialog, which);
                            dialog.dismiss();
                        }
                    });
                }
            }
            // Setting a cancel listener forces the builder to be cancelable. The caller may still
            // change this after showDialog returns.
            if (cancelListener != null) {
                builder.setCancelable(true);
                builder.setOnCancelListener(cancelListener);
            }
            result = builder.create();
            // The checkbox is set as the dialog's view after create and before show.
            if (hasCheckbox()) {
                CheckBox cb = (CheckBox) LayoutInflater.from(ctx).inflate(R.layout.alert_dialog_checkbox, null);
                cb.setText(checkboxTitle);
                cb.setOnCheckedChangeListener(checkboxListener);
                result.setView(cb);
            }
            // ctx must be an AppCompatActivity or this cast throws. If it is finishing, the dialog
            // is returned unshown, and presentMessageAsAlert still marks it as the active alert.
            if (!(((AppCompatActivity) ctx).isFinishing()))
                result.show();
            return result;
        }
    }
}
