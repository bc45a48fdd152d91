/*
 * Renders the chat's last three lines as one colored text, each name in its line's name color and
 * each message in its text color. A runnable runs once per second while the view is attached. It
 * redraws only when the data source's list version differs from the one last drawn.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLineModel;

import java.util.List;

/** The last lines of the table's chat over the board, checked each second for new ones. */
public class MiniChatView extends TextView {
    private static final int LINES = 3;
    private ChatDataSource dataSource;
    private int shownVersion = -1;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (dataSource != null && dataSource.getMessagesListVersion() != shownVersion) show();
            // Reschedules itself whether or not it redrew, so polling goes on until detaching
            // removes it.
            postDelayed(this, 1000);
        }
    };

    public MiniChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataSource(ChatDataSource dataSource) {
        this.dataSource = dataSource;
        // Draws at once. The source must be non-null, because show() uses it without a check.
        show();
    }

    private void show() {
        shownVersion = dataSource.getMessagesListVersion();
        List<ChatLineModel> messages = dataSource.getMessages();
        SpannableStringBuilder text = new SpannableStringBuilder();
        // For example, five messages give subList(2, 5), the last three; with fewer than three,
        // all are shown.
        for (ChatLineModel line : messages.subList(Math.max(0, messages.size() - LINES), messages.size())) {
            if (text.length() > 0) text.append('\n');
            int start = text.length();
            if (line.getName() != null) text.append(line.getName()).append(": ");
            // The name span covers "name: ", and with no name it is empty.
            text.setSpan(new ForegroundColorSpan(line.getNameColor()), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.length();
            // A null text becomes an empty string, so the line still takes its place.
            text.append(line.getText() == null ? "" : line.getText());
            text.setSpan(new ForegroundColorSpan(line.getTextColor()), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(refresh);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
