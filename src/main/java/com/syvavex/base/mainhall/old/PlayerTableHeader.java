package com.syvavex.base.mainhall.old;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.syvavex.base.databinding.PlayersTableHeaderBinding;
import com.syvavex.base.model.Player;

import java.util.Comparator;

/**
 * The column titles of the players table; a tap on a title sorts the table by it. Its binding's root is what the
 * table shows, so it is made without a parent.
 */
public class PlayerTableHeader extends LinearLayout {

    public interface OnSortListener<T> {
        void onSort(Comparator<? super T> comparator);
    }

    /** The "everyone" entry (null) stays first whatever the order. */
    private static final Comparator<Player> BY_NAME = nullsFirst((a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
    private static final Comparator<Player> BY_RATING = nullsFirst((a, b) -> Integer.compare(b.getRating(), a.getRating()));

    public final PlayersTableHeaderBinding binding;
    @SuppressWarnings("rawtypes")
    private OnSortListener listener;

    public PlayerTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        binding = PlayersTableHeaderBinding.inflate(LayoutInflater.from(context));
        binding.nameColumn.setOnClickListener(v -> sort(BY_NAME));
        binding.ratingColumn.setOnClickListener(v -> sort(BY_RATING));
    }

    public PlayersTableHeaderBinding getBinding() {
        return binding;
    }

    public void setOnSortListener(OnSortListener<?> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private void sort(Comparator<Player> comparator) {
        if (listener != null) listener.onSort(comparator);
    }

    private static Comparator<Player> nullsFirst(Comparator<Player> comparator) {
        return Comparator.nullsFirst(comparator);
    }
}
