package com.syvavex.base.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syvavex.base.R;
import com.syvavex.base.model.ChatLineModel;

/** One chat line: the sender's name in its colour, then the text in its own; a private line says so. */
public class ChatLineRow extends AppCompatTextView {
    private ChatLineModel chatLine;

    public ChatLineRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatLineModel getChatLine() {
        return chatLine;
    }

    public void setChatLine(ChatLineModel line) {
        chatLine = line;
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (line == null) {
            setText(text);
            return;
        }
        if (line.getName() != null) {
            text.append(line.getName(), new ForegroundColorSpan(line.getNameColor()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (line.getRecieverPid() >= 0) {
            text.append(" ").append(getContext().getString(R.string.chat_private));
        }
        if (line.getText() != null) {
            text.append(line.getText(), new ForegroundColorSpan(line.getTextColor()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
