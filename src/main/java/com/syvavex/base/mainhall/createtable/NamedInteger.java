package com.syvavex.base.mainhall.createtable;

/** A value with the label it is shown under. */
public class NamedInteger {
    private final int val;
    private final String name;

    public NamedInteger(int val, String name) {
        this.val = val;
        this.name = name;
    }

    public int getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
