// Stand-in for the in-house com.sebbia.utils library (not served by any registry): lenient parsing of server values.
package com.sebbia.utils;

public final class ParseUtils {
    private ParseUtils() {}

    /** true for a true Boolean, a non-zero number, or the text "true", "yes" or a non-zero number. */
    public static boolean objToBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value == null) return false;
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) return true;
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
