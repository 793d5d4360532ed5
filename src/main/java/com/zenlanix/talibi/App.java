/*
 * Acts as the process-wide application object: onCreate stores the instance behind the static
 * instance(), initialises the image loader and Firebase disk persistence, then applies the
 * language saved in SettingsHelper. The URL constants are put together from BASE_URL, and getUrl
 * adds the version and city query parameters that requests send. Session state (user, course,
 * course mode, connection flag, last position and address, history id and device token) sits in
 * one private SharedPreferences file. Each object is written as its toString() text and read back
 * through the model's own parser. Code must not call instance() before the application's onCreate
 * has run.
 */
package com.zenlanix.talibi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.models.Course;
import com.zenlanix.talibi.models.Position;
import com.zenlanix.talibi.models.User;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.lang.reflect.Method;
import java.util.Locale;

public class App extends Application {

    public final static String FACEBOOK_PROVIDER = "facebook";
    public final static String GOOGLE_PROVIDER = "google";
    public final static String LOCAL_PROVIDER = "local";

    /**
     * Set at the start of onCreate, so instance() returns null until then; getUrl and the
     * activities that call App.instance() rely on this assignment having happened.
     */
    private static App _instance;

    public static final String BASE_URL = "https://transit-api.example/";
    public static final String API_URL = BASE_URL + "api/";
    /**
     * Each level extends the one above it, so changing BASE_URL moves every endpoint; the account,
     * driver and address URLs repeat the "android/v2/" segment on API_URL rather than building on
     * API_V2_URL.
     */
    public static final String API_V2_URL = API_URL + "android/v2/";
    public static final String CONFIG_URL = API_V2_URL + "config";
    public static final String GET_ROUTE_URL = API_URL + "get_route/";
    public static final String CLOSEST_STOP_URL = API_URL + "get_closest_stop/";
    public static final String SEARCH_BUS_STOP_URL = API_URL + "search_stop";
    public static final String SEARCH_BUS_URL = API_URL + "search_bus?q=";
    public static final String BUS_INFO_URL = API_URL + "get_bus_line_info?b=";

    public static final String SIGN_UP_URL = API_URL + "android/v2/account/signup/";
    public static final String SIGN_IN_URL = API_URL + "android/v2/account/signin/";
    public static final String LOGOUT_URL = API_URL + "android/v2/account/logout/";
    public static final String UPDATE_ACCOUNT_URL = API_URL + "android/v2/account/update";

    public static final String FAVORITE_URL = API_URL + "android/v2/driver/bookmark";
    public static final String DRIVERS_URL = API_URL + "android/v2/driver/get_all";
    public static final String DELETE_ADDRESS_URL = API_URL + "android/v2/address/delete";
    public static final String CREATE_ADDRESS_URL = API_URL + "android/v2/address/create";
    public static final String FEED_URL = API_URL + "get_feeds";

    public static final String SET_CITY_URL = BASE_URL + "set_city/";

    public static final LatLng COUNTRY_LAT_LNG = new LatLng(14.6937, -17.44406);

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that code run from onCreate onwards, including
        // SettingsHelper calls made by updateLocale, can reach the singleton.
        _instance = this;

        // Runs once per process, before any screen calls getImageLoader().displayImage, which
        // needs an initialised ImageLoader singleton.
        initImageLoader();

        // Enable firebase persistence
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        // Apply the stored language at start
        updateLocale();
    }

    /**
     * Clone the resources configuration and reapply the locale
     * @param newConfig The new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The incoming configuration carries the system locale, so it is written to the resources
        // first and updateLocale then puts the stored language back over it.
        super.onConfigurationChanged(newConfig);

        //clone the resources configuration
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());

        // Switch the locale
        updateLocale();
    }

    /**
     * Appends the common query string with "?" or "&" depending on whether the URL already has a
     * query. With versionCode 12 and no current city, "x?q=5" becomes
     * "x?q=5&os_version=12&api_version=12&debug=1&city_id=1".
     */
    public static String getUrl(String url) {
        String params = "os_version=" + App.instance().getVersion();
        params += "&api_version=" + App.instance().getVersion() + "&debug=1";
        // Falls back to city id 1 when SettingsHelper has no current city selected.
        params += "&city_id=" + (SettingsHelper.getCurrentCity() != null ? SettingsHelper.getCurrentCity().getId() : 1);

        if (url.contains("?")) {
            url += "&" + params;
        } else {
            url += "?" + params;
        }

        return url;
    }

    /**
     * When switching languages
     */
    public void updateLocale() {
        Configuration config = getBaseContext().getResources().getConfiguration();

        String lang = SettingsHelper.getLanguage();

        Locale currentLocale;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            //noinspection deprecation
            currentLocale = config.locale;
        }
        else{
            //noinspection deprecation
            currentLocale = config.locale;
        }

        // Acts only when a language has been stored and it differs from the current
        // configuration's language, so repeated calls with the same language leave the resources
        // untouched.
        if (!"".equals(lang) && !currentLocale.getLanguage().equals(lang))
        {
            Locale locale = new Locale(lang);
            // Changing the JVM default locale also affects String.format and other default-locale
            // formatting across the process, not only Android resources.
            Locale.setDefault(locale);
            // Configuration.setLocale exists from API 17; older releases take the locale through
            // the public field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            // Pushes the changed configuration into the base context's resources, so resource
            // strings loaded afterwards come in the stored language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    public static App instance() {
        return _instance;
    }

    public SharedPreferences getPreferences() {
        // Every persisted value in this class goes through this single private file, under the
        // keys user, connected, course, mode, last_position, last_address, history_last_insert_id
        // and device_token.
        return getSharedPreferences("TALIBI", Context.MODE_PRIVATE);
    }

    private void initImageLoader() {
        // Images are held in a 2 MB LRU memory cache, one size per image, with 50 MB of disk
        // cache. LIFO order loads the most recently requested image first, which suits scrolling
        // lists.
        ImageLoaderConfiguration config = (new ImageLoaderConfiguration.Builder(getApplicationContext())
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs())
                .build();
        ImageLoader.getInstance().init(config);
    }

    public ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Reads versionCode from the package manager on each call. Looking up the app's own package is
     * not expected to fail, so the checked exception becomes an unchecked RuntimeException.
     */
    public int getVersion() {
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            throw new RuntimeException("Could not get package name: " + nnfe);
        }
    }

    public String getVersionName() {
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            throw new RuntimeException("Could not get package name: " + nnfe);
        }
    }

    public boolean isNetworkActive() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Checks only that the system reports an active network, not whether it is actually
        // connected.
        return cm.getActiveNetworkInfo() != null;
    }

    public boolean isMobileData() {
        boolean mobileDataEnabled = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        try {
            // Looks up getMobileDataEnabled by reflection on the runtime ConnectivityManager class
            // and makes it callable, since that method is not part of the public API.
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
        }
        // Stays false whenever the reflective lookup or call throws, so false means either mobile
        // data is off or the setting could not be read.
        return mobileDataEnabled;
    }

    public DatabaseReference getDataBase() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public void setUser(User user) {
        String userContent = null;

        if (user != null) {
            // Stored as the User's toString() text, which getStoredUser hands to User.fromString,
            // so the two formats must stay in step.
            userContent = user.toString();
            debug("User", "Saving user >> " + userContent);
        } else {
            // Storing null through putString removes the "user" key, so the next getStoredUser
            // reads null from preferences.
            error("User", "Saving null user");
        }

        // apply() writes to disk asynchronously, but getStoredUser sees the new value at once.
        getPreferences().edit().putString("user", userContent).apply();
    }

    public User getStoredUser() {
        String userContent = getPreferences().getString("user", null);
        return User.fromString(userContent);
    }

    public void setConnected(boolean status) {
        getPreferences().edit().putBoolean("connected", status).apply();
    }

    public void setCourse(Course course) {
        String content = null;

        if (course != null) {
            content = course.toString();
        }

        App.debug("App", "Saving course >> " + content);

        // A null course removes the "course" key, so getCourse returns null afterwards.
        getPreferences().edit().putString("course", content).apply();
    }

    public Course getCourse() {
        Course course = null;
        String content = getPreferences().getString("course", null);
        App.debug("App", "Content course >> " + content);

        if (content != null) {
            try {
                // The stored toString() text is parsed as a JSON object, so Course.toString must
                // produce JSON for the round trip to work.
                JsonObject object = (new JsonParser()).parse(content).getAsJsonObject();
                course = Course.fromJson(object);
            } catch (Exception e) {
                // Malformed or non-object content is only printed; the method then returns null
                // exactly as if nothing had been stored.
                e.printStackTrace();
            }
        }

        return course;
    }

    public void setCourseMode(boolean status) {
        getPreferences().edit().putBoolean("mode", status).apply();
    }

    public boolean isCourseMode() {
        // Defaults to false when course mode has never been saved.
        return getPreferences().getBoolean("mode", false);
    }

    public boolean isConnected() {
        // Reads the flag written by setConnected, defaulting to false.
        return getPreferences().getBoolean("connected", false);
    }

    public static void debug(String tag, String msg) {
    }

    public static void error(String tag, String msg) {
    }

    public void setLastPosition(Position position) {
        // The position must be non-null, because its toString() is called before storing.
        getPreferences().edit().putString("last_position", position.toString()).apply();
    }

    public Position getLastPosition() {
        String pos = getPreferences().getString("last_position", null);
        // When nothing has been stored the caller gets a freshly constructed Position rather than
        // null.
        Position position = new Position();

        if (pos != null) {
            position = Position.fromString(pos);
        }

        return position;
    }

    public void setLastAddress(String address) {
        getPreferences().edit().putString("last_address", address).apply();
    }

    public String getLastAddress() {
        // Returns the text "N/A" when no address has been saved yet.
        return getPreferences().getString("last_address", "N/A");
    }

    public int getHistoryLastInsertId() {
        // Starts at 1 when setHistoryLastInsertId has never been called.
        return getPreferences().getInt("history_last_insert_id", 1);
    }

    public void setHistoryLastInsertId(int insertId) {
        getPreferences().edit().putInt("history_last_insert_id", insertId).apply();
    }

    public void setDeviceToken(String token) {
        getPreferences().edit().putString("device_token", token).apply();
    }

    public String getDeviceToken() {
        return getPreferences().getString("device_token", null);
    }
}
