package com.syvavex.base.model;

/**
 * A table price a ticket player may choose; it reads as its description, so that lists show it as it is.
 */
public class PriceOption implements CharSequence {
    private final int price;
    private final String description;

    public PriceOption(int price, String description) {
        this.price = price;
        this.description = description;
    }

    public int getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int length() {
        return description.length();
    }

    @Override
    public char charAt(int index) {
        return description.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return description.subSequence(start, end);
    }

    @Override
    public String toString() {
        return description;
    }
}
