/*
 * Reads and writes one order tab's broadcast filter settings in a private SharedPreferences file
 * named after the tab id. The set*Enable methods store the server's per-tab offer flags under the
 * KEY_TAB_* keys, and the is* methods read those flags and the driver's switches, each defaulting
 * to false. The radius and price values are stored as strings and parsed on each read, with unset
 * or unparsable text read as 0.
 */
package com.cynorio.filter;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynorio.App;

/**
 * Broadcast filter settings of one order tab, in the tab's own SharedPreferences file. The
 * server's flags say which filters the tab offers; the driver's values are edited by
 * BroadcastFilterSettingsActivity under the KEY_* keys (numbers as strings).
 */
public class FilterPreferences {

    public static final String KEY_FILTER_ENABLE = "pref_filter_enable";
    public static final String KEY_AUTO_ACCEPT = "pref_auto_accept";
    /**
     * Kilometres from the driver to the pickup point.
     */
    public static final String KEY_RADIUS_FILTER = "pref_radius_filter";
    /**
     * Minimum order price.
     */
    public static final String KEY_PRICE_FILTER = "pref_price_filter";
    /**
     * Text that a destination address must contain.
     */
    public static final String KEY_DESTINATION_FILTER = "pref_destination_filter";

    /**
     * These are the server's offer flags, kept in the same file as the driver's KEY_* values but
     * under separate keys.
     */
    private static final String KEY_TAB_AUTO_ACCEPT = "pref_tab_auto_accept";
    private static final String KEY_TAB_RADIUS_FILTER = "pref_tab_radius_filter";
    private static final String KEY_TAB_PRICE_FILTER = "pref_tab_price_filter";
    private static final String KEY_TAB_DESTINATION_FILTER = "pref_tab_destination_filter";

    private final SharedPreferences preferences;

    public FilterPreferences(App app, int tabId) {
        preferences = app.getSharedPreferences(getTabPreferencesName(tabId), Context.MODE_PRIVATE);
    }

    /**
     * Tab 3 gives the file name filter_tab_3, so each tab keeps its own settings.
     */
    public static String getTabPreferencesName(int tabId) {
        return "filter_tab_" + tabId;
    }

    /**
     * apply() writes to disk in the background, but getters on this file see the new value at
     * once.
     */
    public void setAutoAcceptFilterEnable(boolean enable) {
        preferences.edit().putBoolean(KEY_TAB_AUTO_ACCEPT, enable).apply();
    }

    public void setRadiusFilterEnable(boolean enable) {
        preferences.edit().putBoolean(KEY_TAB_RADIUS_FILTER, enable).apply();
    }

    public void setPriceFilterEnable(boolean enable) {
        preferences.edit().putBoolean(KEY_TAB_PRICE_FILTER, enable).apply();
    }

    public void setDestinationFilterEnable(boolean enable) {
        preferences.edit().putBoolean(KEY_TAB_DESTINATION_FILTER, enable).apply();
    }

    public boolean isAutoAcceptFilterEnabled() {
        return preferences.getBoolean(KEY_TAB_AUTO_ACCEPT, false);
    }

    public boolean isRadiusFilterEnabled() {
        return preferences.getBoolean(KEY_TAB_RADIUS_FILTER, false);
    }

    public boolean isPriceFilterEnabled() {
        return preferences.getBoolean(KEY_TAB_PRICE_FILTER, false);
    }

    public boolean isDestinationFilterEnabled() {
        return preferences.getBoolean(KEY_TAB_DESTINATION_FILTER, false);
    }

    public boolean isFilterEnable() {
        return preferences.getBoolean(KEY_FILTER_ENABLE, false);
    }

    public boolean isAutoAccept() {
        return preferences.getBoolean(KEY_AUTO_ACCEPT, false);
    }

    /**
     * Kilometres; 0 when unset or not a number.
     */
    public double getRadius() {
        return getNumber(KEY_RADIUS_FILTER);
    }

    public double getMinPrice() {
        return getNumber(KEY_PRICE_FILTER);
    }

    /**
     * Trimmed, so a value made only of spaces reads as empty and the destination filter does not
     * apply.
     */
    public String getDestination() {
        return preferences.getString(KEY_DESTINATION_FILTER, "").trim();
    }

    /**
     * The text is trimmed and a comma becomes a point, so "2,5" reads as 2.5; an unset key gives
     * "", which fails to parse and yields 0, as does any other non-number.
     */
    private double getNumber(String key) {
        try {
            return Double.parseDouble(preferences.getString(key, "").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
