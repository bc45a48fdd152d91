/*
 * Pairs a label with a spinner, laid out side by side or stacked, over a list of NamedInteger
 * values that matches the spinner's adapter item for item. Selecting a row reports the
 * NamedInteger at that position to the listener. initView must be called before the other methods,
 * since it creates the child views. setPossibleValues must come before any selection is set or
 * read.
 */
package com.syvavex.base.mainhall.createtable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A labelled choice of one value among several. */
public class IntegerValueSelectorView extends LinearLayout {

    public interface OnIntegerValueSelectedListener {
        void onIntegerValueSelected(NamedInteger value);
    }

    private TextView label;
    private Spinner spinner;
    private final List<NamedInteger> values = new ArrayList<>();
    private OnIntegerValueSelectedListener listener;

    public IntegerValueSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds the view: the label beside the choice, or above it on two lines. */
    public void initView(boolean twoLines) {
        setOrientation(twoLines ? VERTICAL : HORIZONTAL);
        label = new TextView(getContext());
        spinner = new Spinner(getContext());
        // Side by side, both views get width 0 with weight 1, so each takes half the row; stacked,
        // they fill the width.
        addView(label, new LayoutParams(twoLines ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, 1));
        addView(spinner, new LayoutParams(twoLines ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, 1));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes values, which holds the same items as the adapter, so the
                // reported NamedInteger is the row picked.
                if (listener != null) listener.onIntegerValueSelected(values.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setPossibleValues(List<NamedInteger> possibleValues) {
        // Refilling the same list keeps it the one that the item listener and getSelectedValue
        // index.
        values.clear();
        values.addAll(possibleValues);
        // Each row shows its NamedInteger's toString.
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, values));
    }

    public void setSelectedValue(NamedInteger value) {
        // indexOf uses equals; a value not in the list leaves the selection unchanged.
        int index = values.indexOf(value);
        // The false argument turns off the selection animation.
        if (index >= 0) spinner.setSelection(index, false);
    }

    public NamedInteger getSelectedValue() {
        int index = spinner.getSelectedItemPosition();
        // An empty list gives position -1, and so null.
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public void setListener(OnIntegerValueSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling the layout does not reach its children, so the spinner is set as well.
        spinner.setEnabled(enabled);
    }
}
