/*
 * Pairs a check box with an optional reason line below it and binds it to a NamedBoolean. Every
 * check change, whether from a tap or from setValue, is written into the bound value and passed to
 * the listener. initView must run before the other methods, since it creates the child views.
 */
package com.syvavex.base.mainhall.createtable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A yes/no option; when disabled it may say why. */
public class BooleanValueSelectorView extends LinearLayout {

    public interface OnBooleanValueSelectedListener {
        void onBooleanValueSelected(NamedBoolean checkedItem, boolean isChecked);
    }

    private CheckBox checkBox;
    private TextView reason;
    private NamedBoolean namedBoolean;
    private OnBooleanValueSelectedListener listener;

    public BooleanValueSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
        setOrientation(VERTICAL);
        checkBox = new CheckBox(getContext());
        reason = new TextView(getContext());
        reason.setVisibility(GONE);
        addView(checkBox);
        addView(reason);
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            // With nothing bound, there is no write-back and no listener call.
            if (namedBoolean == null) return;
            namedBoolean.setVal(checked);
            if (listener != null) listener.onBooleanValueSelected(namedBoolean, checked);
        });
    }

    public void setNamedBoolean(NamedBoolean namedBoolean) {
        // Unbinding first keeps setChecked from writing the new value into the old NamedBoolean or
        // calling the listener while the box is filled.
        this.namedBoolean = null;
        checkBox.setText(namedBoolean.getName());
        checkBox.setChecked(namedBoolean.getVal());
        this.namedBoolean = namedBoolean;
    }

    public void setListener(OnBooleanValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Checks or clears the box; the listener hears of it as of a tap. */
    public void setValue(boolean value) {
        checkBox.setChecked(value);
    }

    public boolean getValue() {
        return checkBox.isChecked();
    }

    /** Why the option cannot be changed, shown under it. */
    public void setReason(String text) {
        reason.setText(text);
        // A null or empty text hides the line with GONE, so it takes no space.
        reason.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling the layout does not reach its children, so the check box is set as well.
        checkBox.setEnabled(enabled);
    }
}
