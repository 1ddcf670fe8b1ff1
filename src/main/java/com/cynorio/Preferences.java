/*
 * Wraps the default SharedPreferences with typed getters and setters for sign-in data, server
 * addresses, session and driver flags, the current order, the saved taximeter state and the values
 * of the configuration packet. Every write goes through its own editor and apply(), so a value can
 * be read back at once in this process while the disk write finishes later. Compound values are
 * serialized to strings: the company as Gson JSON, and the taximeter state as Base64 of its
 * msgpack bytes. Getters fall back to fixed defaults when a key was never written. Many
 * configuration keys have only a setter in this class.
 */
package com.cynorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.cynorio.json.Company;
import com.cynorio.taximeter.state.TaximeterState;
import com.google.gson.Gson;

import java.util.Date;

import org.msgpack.MessagePack;

/**
 * The app's settings and session values, all in the default SharedPreferences, which the settings
 * screens edit too.
 */
public class Preferences {

    private static final String TAG = Preferences.class.getSimpleName();

    /**
     * These strings are the stored names, so renaming one loses any value already saved under the
     * old name.
     */
    private static final String KEY_LOGIN = "pref_login";
    private static final String KEY_PASSWORD = "pref_password";
    private static final String KEY_COMPANY = "pref_company";
    private static final String KEY_CONFIG_SERVER_URL = "pref_config_server_url";
    private static final String KEY_ROUTING_SERVER_URL = "pref_routing_server_url";
    private static final String KEY_PRIMARY_SERVER_ADDRESS = "pref_primary_server_address";
    private static final String KEY_PRIMARY_SERVER_PORT = "pref_primary_server_port";
    private static final String KEY_WEB_SERVER = "pref_web_server";
    private static final String KEY_SESSION_OPENED = "pref_is_session_opened";
    private static final String KEY_IN_DANGER = "pref_in_danger";
    /**
     * Theme and confirm-actions have getters but no setters here; they change only through direct
     * edits of the shared file. The theme is stored as a string.
     */
    private static final String KEY_THEME = "pref_theme";
    private static final String KEY_CONFIRM_ACTIONS = "pref_confirm_actions";
    private static final String KEY_CURRENT_ORDER_ID = "pref_current_order_id";
    private static final String KEY_TAXIMETER_STATE = "pref_taximeter_state";
    private static final String KEY_BANNED = "pref_banned";
    private static final String KEY_UNBAN_DATE = "pref_unban_date";
    // Values of the configuration packet.
    private static final String KEY_VERSION = "pref_version";
    private static final String KEY_MAX_ALLOWED_PARKS = "pref_max_allowed_parks";
    private static final String KEY_APPLY_ORDER_TIMEOUT = "pref_apply_order_timeout";
    private static final String KEY_ALLOW_TAKE_BREAK = "pref_allow_take_break";
    private static final String KEY_TAXIMETER_ENABLED = "pref_taximeter_enabled";
    private static final String KEY_TIME_ZONE = "pref_time_zone";
    private static final String KEY_SHOW_PARKINGS = "pref_show_parkings";
    private static final String KEY_IDLE_TIMEOUT = "pref_idle_timeout";
    private static final String KEY_ARRIVED_STATE_DISTANCE = "pref_arrived_state_distance";
    private static final String KEY_DONE_STATE_DISTANCE = "pref_done_state_distance";
    private static final String KEY_TRAVEL_MIN_TIME = "pref_travel_min_time";
    private static final String KEY_CURRENCY = "pref_currency";
    private static final String KEY_ARCHIVE_ENABLED = "pref_archive_enabled";
    private static final String KEY_FIN_OPERATIONS_ENABLED = "pref_fin_operations_enabled";
    private static final String KEY_RATING_ENABLED = "pref_rating_enabled";
    private static final String KEY_ILLEGITIMATE_ORDER_ENABLED = "pref_illegitimate_order_enabled";
    private static final String KEY_ROUND_PRICE = "pref_round_price";
    private static final String KEY_ROUND_PRICE_UP = "pref_round_price_up";
    private static final String KEY_SHOW_DRIVERS_ON_MAP = "pref_show_drivers_on_map";

    private static final String DEFAULT_ROUTING_SERVER_URL = "http://osrm0.dispatch.example:5000";

    /**
     * The default SharedPreferences file, the same object getSharedPreferences() returns to
     * callers that read it directly or register listeners.
     */
    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * apply() updates memory immediately and writes to disk in the background, reporting no
     * failure. Because each setter opens its own editor, a run of setters produces separate
     * commits rather than one atomic change.
     */
    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    // Sign-in

    public String getLogin() {
        return preferences.getString(KEY_LOGIN, null);
    }

    public void setLogin(String login) {
        putString(KEY_LOGIN, login);
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, null);
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    /**
     * The chosen company, or null before the choice.
     */
    public Company getCompany() {
        // Parses with a new Gson on each call, so each call returns a new Company object.
        String json = preferences.getString(KEY_COMPANY, null);
        return json == null ? null : new Gson().fromJson(json, Company.class);
    }

    public void setCompany(Company company) {
        // Passing null stores null, which SharedPreferences treats as removing the key.
        // getCompany() then returns null again.
        putString(KEY_COMPANY, company == null ? null : new Gson().toJson(company));
    }

    // Servers

    public String getConfigServerUrl() {
        // Falls back to Constants.CONFIG_SERVER_URL unless another value has been saved under the
        // key.
        return preferences.getString(KEY_CONFIG_SERVER_URL, Constants.CONFIG_SERVER_URL);
    }

    /**
     * There is no setter in this class, so the default stays in effect until something edits the
     * shared file directly.
     */
    public String getRoutingServerUrl() {
        return preferences.getString(KEY_ROUTING_SERVER_URL, DEFAULT_ROUTING_SERVER_URL);
    }

    public String getPrimaryServerAddress() {
        return preferences.getString(KEY_PRIMARY_SERVER_ADDRESS, null);
    }

    public void setPrimaryServerAddress(String address) {
        putString(KEY_PRIMARY_SERVER_ADDRESS, address);
    }

    public int getPrimaryServerPort() {
        // 0 means no port has been saved yet. It goes with a null address from
        // getPrimaryServerAddress().
        return preferences.getInt(KEY_PRIMARY_SERVER_PORT, 0);
    }

    public void setPrimaryServerPort(int port) {
        putInt(KEY_PRIMARY_SERVER_PORT, port);
    }

    public String getWebServer() {
        return preferences.getString(KEY_WEB_SERVER, null);
    }

    public void setWebServer(String webServer) {
        putString(KEY_WEB_SERVER, webServer);
    }

    // Session and driver state

    public boolean isSessionOpened() {
        return preferences.getBoolean(KEY_SESSION_OPENED, false);
    }

    public void setSessionOpened(boolean opened) {
        putBoolean(KEY_SESSION_OPENED, opened);
    }

    public boolean isInDanger() {
        return preferences.getBoolean(KEY_IN_DANGER, false);
    }

    public void setInDanger(boolean inDanger) {
        putBoolean(KEY_IN_DANGER, inDanger);
    }

    public void setBanned(boolean banned) {
        putBoolean(KEY_BANNED, banned);
    }

    public void setUnbanDate(Date date) {
        // A null date is stored as 0. This class has no getter for this value or for the banned
        // flag.
        preferences.edit().putLong(KEY_UNBAN_DATE, date == null ? 0 : date.getTime()).apply();
    }

    /**
     * The local row id of the current order, -1 if there is none.
     */
    public long getCurrentOrderId() {
        // -1 serves as the "no order" value because local row ids are positive.
        return preferences.getLong(KEY_CURRENT_ORDER_ID, -1);
    }

    public void setCurrentOrderId(long id) {
        preferences.edit().putLong(KEY_CURRENT_ORDER_ID, id).apply();
    }

    /**
     * The saved taximeter, or null if none is saved or it cannot be read.
     */
    public TaximeterState getTaximeterState() {
        String saved = preferences.getString(KEY_TAXIMETER_STATE, null);
        // No saved string means no taximeter was saved, or it was cleared by
        // saveTaximeterState(null).
        if (saved == null) {
            return null;
        }
        try {
            // Base64 is decoded first, then msgpack reads the bytes into a TaximeterState. Either
            // step can fail on corrupt data.
            return new MessagePack().read(Base64.decode(saved, Base64.DEFAULT), TaximeterState.class);
        } catch (Exception e) {
            Log.w(TAG, "Saved taximeter state unreadable", e);
            return null;
        }
    }

    /**
     * Saves the taximeter as Base64 of its msgpack bytes; null clears it.
     */
    public void saveTaximeterState(TaximeterState state) {
        // If serialize() returns null, the key is removed, just as when null is passed in.
        byte[] data = state == null ? null : state.serialize();
        // NO_WRAP stores the string without line breaks. Base64.DEFAULT on the read side accepts
        // that form.
        putString(KEY_TAXIMETER_STATE, data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP));
    }

    // Settings screen

    public int getCurrentTheme() {
        // Only the stored string "1" selects AppTheme_Dark. "0", a missing key or any other value
        // gives AppTheme.
        return "1".equals(preferences.getString(KEY_THEME, "0")) ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    public boolean isConfirmActions() {
        return preferences.getBoolean(KEY_CONFIRM_ACTIONS, false);
    }

    // Configuration packet

    public int getVersion() {
        // Constants.DEFAULT_VERSION until a configuration packet has stored a version.
        return preferences.getInt(KEY_VERSION, Constants.DEFAULT_VERSION);
    }

    public void setVersion(int version) {
        putInt(KEY_VERSION, version);
    }

    public void setMaxAllowedParks(int maxAllowedParks) {
        putInt(KEY_MAX_ALLOWED_PARKS, maxAllowedParks);
    }

    public int getApplyOrderTimeout() {
        // Constants.DEFAULT_APPLY_TIMEOUT until the configuration packet sets one.
        return preferences.getInt(KEY_APPLY_ORDER_TIMEOUT, Constants.DEFAULT_APPLY_TIMEOUT);
    }

    public void setApplyOrderTimeout(int timeout) {
        putInt(KEY_APPLY_ORDER_TIMEOUT, timeout);
    }

    public void setAllowTakeBreak(boolean allowTakeBreak) {
        putBoolean(KEY_ALLOW_TAKE_BREAK, allowTakeBreak);
    }

    public boolean isTaximeterEnabled() {
        return preferences.getBoolean(KEY_TAXIMETER_ENABLED, false);
    }

    public void setTaximeterEnabled(boolean enabled) {
        putBoolean(KEY_TAXIMETER_ENABLED, enabled);
    }

    public void setTimeZone(String timeZone) {
        putString(KEY_TIME_ZONE, timeZone);
    }

    public void setShowParkings(boolean showParkings) {
        putBoolean(KEY_SHOW_PARKINGS, showParkings);
    }

    public void setIdleTimeout(int idleTimeout) {
        putInt(KEY_IDLE_TIMEOUT, idleTimeout);
    }

    /**
     * Metres from the pickup point within which the driver counts as arrived.
     */
    public int getArrivedStateDistance() {
        // 0 when the configuration has not set a distance.
        return preferences.getInt(KEY_ARRIVED_STATE_DISTANCE, 0);
    }

    public void setArrivedStateDistance(int distance) {
        putInt(KEY_ARRIVED_STATE_DISTANCE, distance);
    }

    public void setDoneStateDistance(int distance) {
        putInt(KEY_DONE_STATE_DISTANCE, distance);
    }

    public void setTravelMinTime(int time) {
        putInt(KEY_TRAVEL_MIN_TIME, time);
    }

    public String getCurrency() {
        // An empty string rather than null when unset, so callers can append it to a price without
        // a null check.
        return preferences.getString(KEY_CURRENCY, "");
    }

    public void setCurrency(String currency) {
        putString(KEY_CURRENCY, currency);
    }

    public void setArchiveEnabled(boolean enabled) {
        putBoolean(KEY_ARCHIVE_ENABLED, enabled);
    }

    public void setFinOperationsEnabled(boolean enabled) {
        putBoolean(KEY_FIN_OPERATIONS_ENABLED, enabled);
    }

    public boolean isRatingEnabled() {
        return preferences.getBoolean(KEY_RATING_ENABLED, false);
    }

    public void setRatingEnabled(boolean enabled) {
        putBoolean(KEY_RATING_ENABLED, enabled);
    }

    public void setIllegitimateOrderEnabled(boolean enabled) {
        putBoolean(KEY_ILLEGITIMATE_ORDER_ENABLED, enabled);
    }

    /**
     * The step that prices are rounded to (1 by default, as in ConfigData).
     */
    public float getRoundPrice() {
        // The float is read and written directly, since there is no float helper. With nothing
        // saved the step is 1.
        return preferences.getFloat(KEY_ROUND_PRICE, 1);
    }

    public void setRoundPrice(float roundPrice) {
        preferences.edit().putFloat(KEY_ROUND_PRICE, roundPrice).apply();
    }

    public boolean isRoundPriceUp() {
        // Defaults to true, so rounding goes up unless the configuration stores false.
        return preferences.getBoolean(KEY_ROUND_PRICE_UP, true);
    }

    public void setRoundPriceUp(boolean up) {
        putBoolean(KEY_ROUND_PRICE_UP, up);
    }

    public void setShowDriversOnMap(boolean show) {
        putBoolean(KEY_SHOW_DRIVERS_ON_MAP, show);
    }
}
