package com.syvavex.ginrummy.model;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.syvavex.ginrummy.Ginrummy;

/** A gin rummy table. */
public class Table extends BaseTable {

    public Table(int tid, TableOptions opt) {
        super(tid, opt);
    }

    public Ginrummy.GameType getGameType() {
        TableOptions opt = getOpt();
        return opt instanceof GinrummyTableOptions ? ((GinrummyTableOptions) opt).gameType : Ginrummy.GameType.GIN;
    }
}
