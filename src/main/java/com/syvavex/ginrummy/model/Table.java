package com.syvavex.ginrummy.model;

import com.lirina.ginrummy.R;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.syvavex.ginrummy.Ginrummy;
import com.syvavex.ginrummy.game.model.GameState;

/** A gin rummy table. */
public class Table extends BaseTable {

    public Table(int tid, TableOptions opt) {
        super(tid, opt);
    }

    public Ginrummy.GameType getGameType() {
        TableOptions opt = getOpt();
        return opt instanceof GinrummyTableOptions ? ((GinrummyTableOptions) opt).gameType : Ginrummy.GameType.GIN;
    }

    /** The match told at the start of a game: its points and game type. */
    public String getMatchStringLong() {
        BaseApplication app = BaseApplication.getInstance();
        return app.getString(R.string.match_long, getOpt().maxPoints, app.getString(getGameType().titleResShort));
    }

    /** The entry of a ticket game, as the board shows it. */
    public String getTicketsStringLong() {
        return getTicketString();
    }

    @Override
    protected BaseGameState createGameState() {
        return new GameState(this);
    }
}
