/*
 * Each setter writes one key with apply(), so the next getter sees the value at once while the
 * disk write happens in the background. Each getter returns its own default when its key is
 * missing. Cities and call services are parsed from raw JSON resources on every call, without
 * caching. Show-case flags use one key per screen, built from a shared prefix, so resetShowCase
 * can find and remove them together.
 */
package com.zenlanix.talibi.helpers;

import android.content.SharedPreferences;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.CallService;
import com.zenlanix.talibi.models.City;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The user's settings, kept in App.getPreferences(). Values that no screen sets (the cities,
 * the bad behaviours, the USSD code, course mode, the audio navigation radius) ship as resources.
 */
public final class SettingsHelper {

    /**
     * These are the key names in the preferences file; renaming one loses any value already stored
     * under the old name.
     */
    private static final String CURRENT_CITY = "current_city";
    private static final String LANGUAGE = "language";
    private static final String LANGUAGE_CHANGED = "language_changed";
    private static final String HISTORY_ENABLED = "history_enabled";
    private static final String USE_ONLY_WIFI = "use_only_wifi";
    private static final String HISTORY_OPTIONS = "history_options";
    private static final String CURRENT_HISTORY_COUNT = "current_history_count";
    /**
     * This is a prefix, not a full key: the screen name is appended, as in "show_case_" + "home".
     */
    private static final String SHOW_CASE = "show_case_";

    private SettingsHelper() {
    }

    private static SharedPreferences preferences() {
        return App.instance().getPreferences();
    }

    private static JsonArray rawArray(int resource) {
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = App.instance().getResources().openRawResource(resource)) {
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonArray();
        } catch (java.io.IOException e) {
            // A raw resource is packaged with the app, so an IOException is rethrown unchecked
            // instead of being passed to callers.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cities of res/raw/cities.json, in its order.
     */
    public static ArrayList<City> getCities() {
        ArrayList<City> cities = new ArrayList<>();
        JsonArray array = rawArray(R.raw.cities);
        // Each element must be a JSON object, or getAsJsonObject throws.
        for (int i = 0; i < array.size(); i++) {
            cities.add(City.fromJson(array.get(i).getAsJsonObject()));
        }
        return cities;
    }

    /**
     * The services of res/raw/call_services.json, in its order.
     */
    public static ArrayList<CallService> getCallServices() {
        return CallService.fromJson(rawArray(R.raw.call_services));
    }

    /**
     * The chosen city, or the first city until one is chosen.
     */
    public static City getCurrentCity() {
        // The city is stored as its JSON string by setCurrentCity. When City.fromString gives
        // null, the first city is used, so cities.json must hold at least one city or get(0)
        // throws.
        City city = City.fromString(preferences().getString(CURRENT_CITY, null));
        return city != null ? city : getCities().get(0);
    }

    public static void setCurrentCity(City city) {
        preferences().edit().putString(CURRENT_CITY, city.toJsonString()).apply();
    }

    /**
     * "" leaves the device's language.
     */
    public static String getLanguage() {
        return preferences().getString(LANGUAGE, "");
    }

    public static void setLanguage(String language) {
        preferences().edit().putString(LANGUAGE, language).apply();
    }

    public static boolean isLanguageChanged() {
        return preferences().getBoolean(LANGUAGE_CHANGED, false);
    }

    public static void setLanguageChanged(boolean changed) {
        preferences().edit().putBoolean(LANGUAGE_CHANGED, changed).apply();
    }

    public static boolean isHistoryEnabled() {
        // History is on by default, until the user turns it off.
        return preferences().getBoolean(HISTORY_ENABLED, true);
    }

    public static void setHistoryEnabled(boolean enabled) {
        preferences().edit().putBoolean(HISTORY_ENABLED, enabled).apply();
    }

    public static boolean isUseOnlyWifiEnabled() {
        return preferences().getBoolean(USE_ONLY_WIFI, false);
    }

    public static void setUseOnlyWifiEnabled(boolean enabled) {
        preferences().edit().putBoolean(USE_ONLY_WIFI, enabled).apply();
    }

    /**
     * How many places the history keeps, 1 to 5.
     */
    public static int getHistoryOptions() {
        // Default 5. setHistoryOptions stores any int unchanged, so the 1 to 5 range is not
        // checked here.
        return preferences().getInt(HISTORY_OPTIONS, 5);
    }

    public static void setHistoryOptions(int size) {
        preferences().edit().putInt(HISTORY_OPTIONS, size).apply();
    }

    public static int getCurrentHistoryCount() {
        // Starts at 0 and changes only through setCurrentHistoryCount.
        return preferences().getInt(CURRENT_HISTORY_COUNT, 0);
    }

    public static void setCurrentHistoryCount(int count) {
        preferences().edit().putInt(CURRENT_HISTORY_COUNT, count).apply();
    }

    /**
     * Whether the tutorial prompts of a screen were shown.
     */
    public static boolean isShowCase(String screen) {
        return preferences().getBoolean(SHOW_CASE + screen, false);
    }

    public static void setShowCase(String screen, boolean shown) {
        preferences().edit().putBoolean(SHOW_CASE + screen, shown).apply();
    }

    public static void resetShowCase() {
        SharedPreferences.Editor editor = preferences().edit();
        // Keys are only read from the getAll() map and removed through the one editor, so every
        // flag is cleared by a single apply.
        for (String key : preferences().getAll().keySet()) {
            if (key.startsWith(SHOW_CASE)) editor.remove(key);
        }
        editor.apply();
    }

    public static boolean isCourseModeEnabled() {
        // Read from resources on each call, not from preferences, so there is no setter and the
        // value changes only with the build.
        return App.instance().getResources().getBoolean(R.bool.course_mode_enabled);
    }

    public static String getUssdUrl() {
        return App.instance().getString(R.string.ussd_code);
    }

    public static String[] getBadBehaviors() {
        return App.instance().getResources().getStringArray(R.array.bad_behaviors);
    }

    /**
     * How near, in metres, audio navigation counts a stop as reached.
     */
    public static int getDistanceRadius() {
        return App.instance().getResources().getInteger(R.integer.navigation_distance_radius);
    }
}
