package com.syvavex.base.model;

import java.util.List;

/** The tables of the room, with a version that moves on every change. */
public interface TableListDataSource {
    List<BaseTable> getTables();

    int getTablesListVersion();
}
