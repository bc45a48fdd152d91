/*
 * Lets the base model create gin rummy Table objects from a table id and its options.
 */
package com.syvavex.ginrummy.model;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

public class GinrummyModelFactory extends AbstractModelFactory {
    @Override
    public BaseTable createTable(int tid, TableOptions opts) {
        return new Table(tid, opts);
    }
}
