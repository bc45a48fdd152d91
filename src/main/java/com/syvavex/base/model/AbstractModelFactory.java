package com.syvavex.base.model;

/**
 * Makes the game's own model objects. The application registers its factory at start.
 */
public abstract class AbstractModelFactory {
    private static AbstractModelFactory instance;

    public static AbstractModelFactory getInstance() {
        return instance;
    }

    public static void setInstance(AbstractModelFactory factory) {
        instance = factory;
    }

    public abstract BaseTable createTable(int tid, TableOptions opts);
}
