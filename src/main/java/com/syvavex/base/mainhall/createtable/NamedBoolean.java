package com.syvavex.base.mainhall.createtable;

/** A yes/no option with its label; the value follows the box that shows it. */
public class NamedBoolean {
    private boolean val;
    private final String name;

    public NamedBoolean(boolean val, String name) {
        this.val = val;
        this.name = name;
    }

    public boolean getVal() {
        return val;
    }

    public void setVal(boolean val) {
        this.val = val;
    }

    public String getName() {
        return name;
    }
}
