package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvavex.base.mainhall.old.PlayerTableHeader;

import java.util.Comparator;

/**
 * A list under a header whose columns sort it: a tap on a column sorts the rows by it.
 */
public class SortedTable<T> extends LinearLayout implements PlayerTableHeader.OnSortListener<T> {
    private ListView listView;
    private ArrayAdapter<T> adapter;
    private Comparator<? super T> comparator;

    public SortedTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds the table's list inside the given table view (the table itself, as inflated). */
    public void initView(SortedTable<T> table) {
        table.setOrientation(VERTICAL);
        listView = new ListView(getContext());
        table.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ArrayAdapter<T> adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    public void setHeader(PlayerTableHeader header) {
        @SuppressWarnings("unchecked")
        PlayerTableHeader.OnSortListener<T> listener = this;
        header.setOnSortListener(listener);
    }

    public Comparator<? super T> getComparator() {
        return comparator;
    }

    @Override
    public void onSort(Comparator<? super T> comparator) {
        this.comparator = comparator;
        if (adapter != null) adapter.sort(comparator);
    }
}
