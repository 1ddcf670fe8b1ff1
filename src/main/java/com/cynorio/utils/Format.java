package com.cynorio.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Format {

    /**
     * Up to two decimals with a '.' and no grouping, so Double.parseDouble reads it back:
     * 1234.5 gives "1234.5", 100.0 gives "100".
     */
    public static String formatDouble(double value) {
        // A new DecimalFormat is made on each call because one instance is not thread-safe.
        // Rounding to two places uses DecimalFormat's default HALF_EVEN.
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * The number followed by a space and the unit or currency, e.g. "12.5 km".
     */
    public static String formatDouble(double value, String unit) {
        // A null or empty unit gives only the number, with no trailing space.
        return unit == null || unit.isEmpty() ? formatDouble(value) : formatDouble(value) + " " + unit;
    }
}
