/*
 * Builds the gin rummy pickers on the create-table screen and writes each choice straight into the
 * current GinrummyTableOptions. One picker sets the points the match goes to and the other sets
 * the game type. A rule value from the base class is put into the options first, and that picker
 * is then shown disabled. The points picker offers only the values in POINTS, so any other value
 * is replaced by the first entry.
 */
package com.syvavex.ginrummy.mainhall;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.lirina.ginrummy.R;
import com.syvavex.base.mainhall.createtable.BaseCreateTableActivity;
import com.syvavex.base.mainhall.createtable.IntegerValueSelectorView;
import com.syvavex.base.mainhall.createtable.NamedInteger;
import com.syvavex.base.model.TableOptions;
import com.syvavex.ginrummy.Ginrummy;
import com.syvavex.ginrummy.model.GinrummyTableOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A gin rummy table's options: the base options, the points the match goes to and the game type. In a
 * tournament room both follow the tournament's rules.
 */
public class CreateTableActivity extends BaseCreateTableActivity {
    private static final int[] POINTS = {100, 150, 200, 250};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base setup has already finished the activity, no picker is built.
        if (isFinishing()) return;
        GinrummyTableOptions options = (GinrummyTableOptions) getCurrentTableOptions();
        LinearLayout container = isTournament ? tournamentBinding.topOptionsContainer : binding.topOptionsContainer;

        // A rule of "175" sets maxPoints to 175 and matches no entry in POINTS. The fallback below
        // then turns it into 100, and the picker stays disabled.
        if (rulePoints != null) options.maxPoints = Integer.parseInt(rulePoints);
        List<NamedInteger> points = new ArrayList<>();
        NamedInteger selectedPoints = null;
        for (int value : POINTS) {
            NamedInteger item = new NamedInteger(value, getString(R.string.points_value, value));
            points.add(item);
            if (value == options.maxPoints) selectedPoints = item;
        }
        if (selectedPoints == null) {
            selectedPoints = points.get(0);
            options.maxPoints = selectedPoints.getVal();
        }
        // The listener goes through getOptions when the choice is made, so it does not keep the
        // local options.
        IntegerValueSelectorView pointsView = addIntegerValueSelector(container, getString(R.string.create_table_points),
                points, selectedPoints, value -> getOptions().maxPoints = value.getVal());

        // An unknown name makes valueOf throw, which ends onCreate.
        if (ruleGameType != null) options.gameType = Ginrummy.GameType.valueOf(ruleGameType);
        List<NamedInteger> types = new ArrayList<>();
        for (Ginrummy.GameType type : Ginrummy.GameType.values()) {
            // Items are added in ordinal order, so an item's index equals its value. The
            // preselection below and the lookup in the listener both depend on this.
            types.add(new NamedInteger(type.ordinal(), getString(type.titleResShort)));
        }
        IntegerValueSelectorView typeView = addIntegerValueSelector(container, getString(R.string.create_table_game_type),
                types, types.get(options.gameType.ordinal()),
                value -> getOptions().gameType = Ginrummy.GameType.values()[value.getVal()]);

        // Each picker can be changed only when no rule has fixed its value.
        pointsView.setEnabled(rulePoints == null);
        typeView.setEnabled(ruleGameType == null);
    }

    private GinrummyTableOptions getOptions() {
        return (GinrummyTableOptions) getCurrentTableOptions();
    }

    @Override
    protected TableOptions createNewTableOptions() {
        return new GinrummyTableOptions();
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }
}
